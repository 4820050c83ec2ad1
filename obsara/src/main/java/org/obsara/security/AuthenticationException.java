/*
 * ObsaRaException subtype that callers can catch apart from other errors; each of its three
 * constructors hands its arguments unchanged to the matching superclass constructor.
 */
package org.obsara.security;

import org.obsara.exception.ObsaRaException;

public class AuthenticationException extends ObsaRaException
{
    public AuthenticationException(Exception rootCause)
    {
        super(rootCause);
    }

    public AuthenticationException(String messsage)
    {
        super(messsage);
    }

    public AuthenticationException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }

}
