/*
 * ObsaRaException subtype that can be caught separately; each of its three constructors forwards
 * its arguments unchanged to the matching superclass constructor.
 */
package org.obsara.security;

import org.obsara.exception.ObsaRaException;

public class SaveSecurityEntityException extends ObsaRaException
{
    public SaveSecurityEntityException(Exception rootCause)
    {
        super(rootCause);
    }

    public SaveSecurityEntityException(String messsage)
    {
        super(messsage);
    }

    public SaveSecurityEntityException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }

}
