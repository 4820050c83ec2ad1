/*
 * Custom-language error that passes a root cause, a message, or a message with its arguments and
 * cause straight to ObsaRaException.
 */
package org.obsara.clang;

import org.obsara.exception.ObsaRaException;

/** Represents a custom language error */
public class CLException extends ObsaRaException {
    public CLException( Exception rootCause ){ super(rootCause);}
    public CLException( String messsage ) { super(messsage);}
    public CLException( String messsage, String[] arguments, Exception rootCause) { super(messsage, arguments, rootCause);} }
