/*
 * ObsaRaException subtype that gives callers a distinct type to catch; each of its three
 * constructors passes its arguments unchanged to the matching superclass constructor.
 */
package org.obsara.security;

import org.obsara.exception.ObsaRaException;

public class MissingSecurityEntityException extends ObsaRaException
{
    public MissingSecurityEntityException(Exception rootCause)
    {
        super(rootCause);
    }

    public MissingSecurityEntityException(String messsage)
    {
        super(messsage);
    }

    public MissingSecurityEntityException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }

}
