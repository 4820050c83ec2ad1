/*
 * Serves a JavaScript snippet of resource texts. After the licence check, it builds the ADOM of
 * the data source named by dsname. For each comma-separated type in arrayTypeIds, it writes
 * assignments into an I18Nres.array_<type> array, indexed by sequence or, for types prefixed with
 * *, by quoted code. Texts are escaped for single-quoted JavaScript strings. The script is sent as
 * UTF-8 text/javascript, and I18NException and IOException are printed before being rethrown.
 */
package com.dalneto.mmcomp.i18n;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceConfig;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMException;
import org.obsara.adom.ADOMNode;
import org.obsara.config.Config;
import org.obsara.config.ConfigParameterException;
import org.obsara.datasrc.ADOMBuilder;
import org.obsara.mmcomp.security.Utils;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.XString;

public class ResourceJavaScript implements ActionService {

	public void doService(ActionServiceContext actx) throws ServiceException, IOException {

		// This check sits outside the try, so a missing licence is thrown without the stack trace
		// printing below.
		if(!LicenceManager.getInstance().isLicenceValid("mor.I18N", actx.getRequest())) {
			throw new I18NException("NO_LICENCE_AVAILABLE", new String[] { "mor.I18N" }, null);
		}

		try {
			
			ObsaRaRequest req = actx.getRequest();
			
	        String script = getResourceScript(actx);
	        HttpServletResponse resp = req.getResponse();
	        
	        resp.setContentType("text/javascript; charset=utf-8");
	        
	        PrintWriter writer = resp.getWriter();
	        
	        writer.println(script);		
			writer.close();
		
		} 
		catch (I18NException ex) {
			ex.printStackTrace();
			throw ex;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
		
	}
	
	
    private String getResourceScript(ActionServiceContext actx) throws I18NException {

        try {
        	ObsaRaRequest req = actx.getRequest();
        	ActionServiceConfig as = actx.getActionServiceConfig();
        	
			String dsName = as.getParameter("dsname").resolve(req).toString();
			// Defaults to an empty string when the parameter gives no value.
			String arrayTypeIds = as.getParameter("arrayTypeIds").resolve(actx.getRequest()).stringValue("");

        	// resource datasource ADOM
        	ADOMBuilder builder = null;
			try {
				// Any failure constructing the builder is wrapped as I18NException.
				builder = new ADOMBuilder(req,dsName,actx.logger);
			} catch (Exception e) {
				throw new I18NException(e);
			}
        	ADOM adom = builder.build();

            StringBuffer buffer = new StringBuffer();
        	
        	String[] aTypes = XString.split(arrayTypeIds, ",");
        	for(int i = 0; i < aTypes.length; i++) {
        		appendArrayItems(adom, aTypes[i], buffer);
        		// Each type's block ends with a newline, even when no items matched.
        		buffer.append("\n");
        	}
        	
        	return buffer.toString();
        }
        catch (ConfigParameterException ex) {
        	throw new I18NException(ex);
        }
        catch (ADOMException ex) {
        	throw new I18NException(ex);
        }
    }


	/**
	 * Scans every item child of the root. Type, code and seq come from attributes or else from
	 * TYPE, CODE and SEQ child values, and the text from the node value or else a TEXT child. The
	 * array is declared only on the first match, so a type without items emits no declaration.
	 */
	private void appendArrayItems(ADOM adom, String type, StringBuffer buffer) {

		boolean byCode = false;
		boolean first = true;
		
		// A leading * selects code keys and is stripped, so the array name uses the bare type.
		if(type.startsWith("*")) {
			// array de sequence degismez olarak code bazinda kullanilacak demektir.
			byCode = true;			
			type = type.substring(1);
		}	
		
		Iterator i = adom.getRootNode().getNodes();

		while(i.hasNext()) {
			ADOMNode n = (ADOMNode)i.next();

			if(!n.getName().equals("item")) continue;

			String typeAttr = n.getAttribute("type");
			if(typeAttr == null) typeAttr = n.getNodeValue("TYPE");
			
			String codeAttr = n.getAttribute("code");
			if(codeAttr == null) codeAttr = n.getNodeValue("CODE");
			
			String seqAttr = n.getAttribute("seq");
			if(seqAttr == null) seqAttr = n.getNodeValue("SEQ");
			
			String text = n.getValue();
			if(text == null || text.trim().length() == 0) text = n.getNodeValue("TEXT");
			
			// With neither a type attribute nor a TYPE child, typeAttr is "", so only an empty
			// type matches.
			if(typeAttr.equals(type)) {
				
				if(first) {
					buffer.append("I18Nres.array_" + type + " = new Array(); \n");
					first = false;
				}
				
				// Seq values are written unquoted as the index, while codes are wrapped in double
				// quotes. For example, type *st with code A and text It's gives
				// I18Nres.array_st["A"]  = 'It\'s';
				buffer.append("I18Nres." + "array_" + type + "[" + (byCode ? ("\"" + codeAttr + "\"") : seqAttr)  + "] "
						+ " = '" + escapeQuotesAndNewLines(text) + "';\n");
			}
		}
		
	}


	/**
	 * Returns the input itself when nothing needs escaping. The buffer is created at the first
	 * special character, copying the prefix before it. Quotes and backslashes get a backslash, and
	 * a newline becomes backslash-n. A \r followed by \n is dropped, so CRLF yields one \n, while
	 * a lone \r also becomes \n. For example, a'b CRLF c becomes a\'b\nc.
	 */
	public static String escapeQuotesAndNewLines(String in) {
		
		StringBuffer buffer = null;
		
		int len = in.length();
		for(int i = 0; i < len; i++) {
			char ch = in.charAt(i);
			// A space stands in past the end, so a trailing \r still becomes \n.
			char next = (i + 1 < len ? in.charAt(i + 1) : ' ');
			switch (ch) {
				case '\'': if(buffer == null) {
								buffer = new StringBuffer(in.length() + 10); 
								buffer.append(in.substring(0, i)); 
						   } 
						   buffer.append("\\'"); 
						   break;
				case '\\': if(buffer == null) {
								buffer = new StringBuffer(in.length() + 10); 
								buffer.append(in.substring(0, i)); 
						   } 
						   buffer.append("\\\\"); 
						   break;
				case '\n': if(buffer == null) {
								buffer = new StringBuffer(in.length() + 10); 
								buffer.append(in.substring(0, i));
					   		} 
						   buffer.append("\\n");
						   break;
				case '\r': if(buffer == null) {
								buffer = new StringBuffer(in.length() + 10); 
								buffer.append(in.substring(0, i));
					   		} 
						   if(next != '\n') {
						   	   buffer.append("\\n");
						   }
						   break;						   
				default: if(buffer != null) buffer.append(ch); 
			}
		}

		if(buffer == null) {
			return in;
		}
		else {
			return buffer.toString();
		}
		
	}
	
    /**
     * Builds a HasCheckPoint(cp) JavaScript function that returns true for each of the current
     * user's checkpoint names and false otherwise. No user, no checkpoint list, or any exception
     * yields an empty string.
     */
    private String buildCheckPointFunction(ObsaRaRequest req, Config config) {

        try {
        	
        	User user = Utils.getSecurityContext(req, config).getCurrentUser();
        	if(user == null) return "";
        	
        	String[] cps = user.getCheckPointNames();
        	if(cps == null) return "";

        	StringBuffer buffer = new StringBuffer();
        
            buffer.append("\nfunction HasCheckPoint(cp) {\n");
            
            buffer.append("\n");
            // Starting with if (false) lets every checkpoint line use the same else if form, and
            // it stays valid when the list is empty.
            buffer.append("  if (false) ; \n");
            
            for (int i = 0; i < cps.length; i++) {
                String cp = cps[i];
                buffer.append("  else if (cp == '" + cp + "') return true;\n");
            }

            buffer.append("\n  return false;\n");
            buffer.append("}\n");

            return buffer.toString();
        
        } catch (Exception ex) {
            return "";
        }
    }

}
