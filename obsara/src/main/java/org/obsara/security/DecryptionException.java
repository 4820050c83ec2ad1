/*
 * Checked Exception whose only constructor sets a fixed message and no cause.
 */
package org.obsara.security;

public class DecryptionException extends Exception
{

    public DecryptionException()
    {
        super("DECRYPT_ERROR!");
    }

}
