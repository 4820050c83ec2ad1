/*
 * Exception for this package, built from a root cause, a message, or a message with arguments and
 * cause.
 */
package org.obsara.mmcomp.ajax;

import org.obsara.exception.ObsaRaException;

public class AjaxException extends ObsaRaException {
	
	public AjaxException(Exception rootCause) {
		super(rootCause);
	}

	public AjaxException(String messsage) {
		super(messsage);
	}

	/**
	 * Also passes the parent the fixed string "mor_ajax" alongside the message arguments.
	 */
	public AjaxException(String messsage, String[] arguments, Exception rootCause) {
		super(messsage, arguments, rootCause, "mor_ajax");
	}
}
