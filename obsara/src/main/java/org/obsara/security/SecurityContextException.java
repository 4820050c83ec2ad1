/*
 * Signals security-context failures as an ObsaRaException, forwarding a cause, a message, or both
 * to the superclass unchanged.
 */
package org.obsara.security;

import org.obsara.exception.ObsaRaException;

public class SecurityContextException extends ObsaRaException {
	public SecurityContextException(Exception rootCause) {
		super(rootCause);
	}
	
	public SecurityContextException(String messsage) {
		super(messsage);
	}

	/**
	 * The arguments array goes to the superclass with the message, which decides how to use it.
	 */
	public SecurityContextException(String messsage, String[] arguments, Exception rootCause) {
		super(messsage, arguments, rootCause);
	}
}
