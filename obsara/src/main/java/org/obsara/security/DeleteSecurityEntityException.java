/*
 * ObsaRaException subtype that gives callers a separate type to catch; each of its three
 * constructors passes its arguments unchanged to the matching superclass constructor.
 */
package org.obsara.security;

import org.obsara.exception.ObsaRaException;

public class DeleteSecurityEntityException extends ObsaRaException
{
    public DeleteSecurityEntityException(Exception rootCause)
    {
        super(rootCause);
    }

    public DeleteSecurityEntityException(String messsage)
    {
        super(messsage);
    }

    public DeleteSecurityEntityException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }

}
