/*
 * Exception type of this package for parse failures, carrying either a message or a wrapped cause
 * to the ObsaRaException base.
 */
package com.dalneto.mmcomp.xmlservices;

import org.obsara.exception.ObsaRaException;

public class ParseException extends ObsaRaException {
	
	/**
	 * Fixed serial id keeps serialized instances compatible across builds of this class.
	 */
	private static final long serialVersionUID = 5350924474868115726L;

	public ParseException(String s) {
		super(s);
	}

	public ParseException(Exception t) {
		super(t);
	}
}
