/*
 * Answers a CKEditor file-browser request with a small HTML page that loads FDialog.js and calls
 * OpenFileManager with the request's type and CKEditorFuncNum values. After the mor.CKEditor
 * licence check, both values go through escapeJs before they are placed in the script. write then
 * sends the page as text/html.
 */
package com.dalneto.mmcomp.filer.fmanager;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;

/**
 * The Action Service preparing the page that opens the file manager dialog for CKEditor
 */
public class PrepareFileManager implements ActionService {

	public PrepareFileManager() {
		
	}
	
	/* (non-Javadoc)
	 * @see org.obsara.action.ActionService#doService(org.obsara.action.ActionServiceContext)
	 */
	public void doService(ActionServiceContext context) throws ServiceException, IOException {
        boolean isAvailable = LicenceManager.getInstance().isLicenceValid("mor.CKEditor", context.getRequest());
        if(!isAvailable)
        	throw new ServiceException("NO_LICENCE_AVAILABLE", new String[]{"mor.CKEditor"}, null);
        
		ObsaRaServletRequest request = (ObsaRaServletRequest) context.getRequest();

		StringBuffer sb = new StringBuffer(100);
		sb.append("<html>\n<head>\n");
		sb.append("<script type='text/javascript' src='cpn/mor/Filer/FManager/FDialog.js'></script>\n");
		sb.append("<script type='text/javascript'>\n");
		// When absent, type defaults to 1 and CKEditorFuncNum to an empty string.
		sb.append("OpenFileManager('"+escapeJs(request.getParameter("type", "1"))+"','"+escapeJs(request.getParameter("CKEditorFuncNum", ""))+"');\n");
		sb.append("</script>\n");
		sb.append("</head>\n</html>\n");
		
		request.setNoCache();
		
		write(request, sb.toString());
		
	}

	// Escapes a request value for use inside a single-quoted JavaScript string
	private String escapeJs(String value) {
		if(value==null) return null;
		StringBuffer escaped = new StringBuffer(value.length());
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			if(Character.isLetterOrDigit(c) || c==' ' || c=='_' || c=='-' || c=='.')
				escaped.append(c);
			else
				escaped.append(String.format("\\u%04x", (int) c));
		}
		return escaped.toString();
	}

	private void write(ObsaRaServletRequest request, String text) throws IOException {
		HttpServletResponse response = request.getResponse();
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		// Closing the writer ends the response body after the single println.
		out.println(text);
		out.close();
	}
	
}
