/*
 * A ServiceException for reporter failures; only the coded constructor, taking a message code and
 * values, selects the mor_reporter resource bundle.
 */
package com.dalneto.mmcomp.reporter;

import org.obsara.servlet.ServiceException;

public class ReporterException extends ServiceException {

	public ReporterException(Exception e) {
		super(e);
	}

	public ReporterException(String message) {
		super(message);
	}

	public ReporterException(String code, String values[], Exception e) {
		super(code, values, e);
		this.setResBundleName("mor_reporter");
	}

}
