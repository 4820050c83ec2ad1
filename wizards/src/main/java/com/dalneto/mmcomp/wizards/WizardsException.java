package com.dalneto.mmcomp.wizards;

import org.obsara.servlet.ServiceException;

public class WizardsException extends ServiceException {

	/**
	 * Code-based exceptions look up their message text in the "mor_wizards" resource bundle.
	 */
	public WizardsException(String code, String values[], Exception e) {
		super(code, values, e);
		// This runs after super(), so the bundle name set here is the one kept.
		this.setResBundleName("mor_wizards");
	}

}
