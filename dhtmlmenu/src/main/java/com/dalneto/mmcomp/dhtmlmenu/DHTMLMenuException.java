/*
 * Exception type for menu generation failures, wrapping a cause or message; the message-id form
 * reads its text from the "mor_dthmlmenu" resource bundle using the given parameters.
 */
package com.dalneto.mmcomp.dhtmlmenu;

import org.obsara.servlet.ServiceException;

public class DHTMLMenuException extends ServiceException {

  //============================================================//   
  // CONSTRUCTOR
  //============================================================//

	public DHTMLMenuException(final Exception ex) {
		super(ex);
	}
	
	public DHTMLMenuException(final String msg) {
		super(msg);
	}
	
	public DHTMLMenuException(final String msgId,final String[] params,final Exception ex) {
		super(msgId,params,ex);
		setResBundleName("mor_dthmlmenu");
	}
		

}
