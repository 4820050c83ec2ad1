/*
 * Wraps i18n service failures as a ServiceException; the message-code constructor sets the
 * resource bundle name to mor_i18n.
 */
package com.dalneto.mmcomp.i18n;

import org.obsara.servlet.ServiceException;

public class I18NException extends ServiceException {

	public I18NException(Exception ex) {
		super(ex);
	}
	
	public I18NException(String msg) {
		super(msg);
	}
	
	public I18NException(String msgCode, String[] args, Exception ex) {
		super(msgCode, args, ex);
		setResBundleName("mor_i18n");
	}
	
}
