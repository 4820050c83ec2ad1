/*
 * Service-level ObsaRaException that hands every constructor's values straight to the matching
 * superclass constructor.
 */
package org.obsara.servlet;

import org.obsara.exception.ObsaRaException;

public class ServiceException extends ObsaRaException {

	public ServiceException(Exception root) {
		super(root);
	}

	public ServiceException(String messsage) {
		super(messsage);
	}

	/**
	 * Message arguments go to the superclass with the root cause.
	 */
	public ServiceException(String messsage, String[] arguments,
			Exception rootCause) {
		super(messsage, arguments, rootCause);
	}
}
