/*
 * ObsaRaException subtype that can be caught separately; each of its three constructors forwards
 * its arguments unchanged to the matching superclass constructor.
 */
package org.obsara.security;

import org.obsara.exception.ObsaRaException;

public class NoUserAttachedException extends ObsaRaException
{
    public NoUserAttachedException(Exception rootCause)
    {
        super(rootCause);
    }

    public NoUserAttachedException(String messsage)
    {
        super(messsage);
    }

    public NoUserAttachedException(String messsage, String[] arguments, Exception rootCause)
    {
        super(messsage, arguments, rootCause);
    }

}
