/*
 * ObsaRaException subtype that can be caught on its own; each of its three constructors forwards
 * its arguments unchanged to the matching superclass constructor.
 */
package org.obsara.security;

import org.obsara.exception.ObsaRaException;

public class AuthorizationException extends ObsaRaException
{
    public AuthorizationException(Exception rootCause)
    {
        super(rootCause);
    }

    public AuthorizationException(String messsage)
    {
        super(messsage);
    }

    public AuthorizationException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }

}
