package org.obsara.utilityservices;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMUtils;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/**
 * Sets ADOM node values from request parameters, then shows nextpage or redirects to the first
 * ADOM.
 */
public class SetADOM implements ActionService{

    private final static String REQ_PARAM_NEXTPAGE = "nextpage";
    private final static String EMPTY_STRING = "";

    public void doService(ActionServiceContext asc)
	throws ServiceException, IOException{

	ObsaRaRequest request = asc.getRequest();
	if (!Utils.isUtilityServiceActive(request, "SetADOM"))
	    return;

	String firstAdomKey = null;
	
				// first get all parameters
	Enumeration e = request.getParameterNames();
	while(e.hasMoreElements()){

	    String param = (String) e.nextElement();
	    param = param.trim();
	    if (param.equals(EMPTY_STRING)) 
		continue;
				// only names containing '/' or '.' address an ADOM node
	    if (param.indexOf("/") > -1 ||
		param.indexOf(".") > -1){
		// The first key is taken before the protection check, so a skipped protected ADOM can
		// still be the redirect target.
		String adomKey = ADOMUtils.getPureADOMName(param);
				// save the first ADOM Key
		if (firstAdomKey == null)
		    firstAdomKey = adomKey;
				// try to find existing
		char scope = ' ';
		// findADOM ends the ADOM name at a '/', so '.' steps are rewritten first
		ADOM adom = ADOMUtils.findADOM(request, param.replace('.', '/'));
		if (adom == null){
		    // Scope 'r' means request and 'a' application; anything else creates a session ADOM.
		    scope = ADOMUtils.getADOMScope(param);
		    if (scope == 'r')
			adom = request.newRequestADOM(adomKey);
		    else if (scope == 'a')
			adom = request.newApplicationADOM(adomKey);
		    else
			adom = request.newSessionADOM(adomKey);
		}
				// one more test for PROTECTED-ness
		if (adom == request.getApplicationADOM(adomKey) && 
		    adom.isProtected())
		    continue; // ignore it .
				// found or created, now set its value
		String nodePath = ADOMUtils.getNodePath(param);
		// A name without a node path still finds or creates the ADOM but sets no value.
		if (nodePath != null)
		    adom.setNodeValue(nodePath, request.getParameter(param, EMPTY_STRING));
	    }
    
	}

				// first check if "nextpage" is provided
	String nextPage = request.getParameter(REQ_PARAM_NEXTPAGE);
	// nextpage takes precedence over the redirect.
	if (nextPage != null)
	    request.generatePage(nextPage);
	else{
	    HttpServletResponse response = request.getResponse();
	    response.sendRedirect("ViewADOM.doms?adom=" + firstAdomKey);
	}
    }
  
    
}
