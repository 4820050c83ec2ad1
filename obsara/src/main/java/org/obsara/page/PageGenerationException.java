/*
 * Signals a failure while generating a page, as a ServiceException built from a cause, a message,
 * or both with arguments.
 */
package org.obsara.page;

import org.obsara.servlet.ServiceException;

public class PageGenerationException extends ServiceException {


	public PageGenerationException(Exception rootCause) {
		super(rootCause);
	}

	public PageGenerationException(String messsage) {
		super(messsage);
	}
	public PageGenerationException(String messsage,String[] arguments,Exception rootCause) {
		super(messsage,arguments,rootCause);
	}


}
