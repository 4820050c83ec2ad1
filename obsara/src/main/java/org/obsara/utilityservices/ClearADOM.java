/*
 * Checks the service is active, removes each named session ADOM while ignoring per-name failures,
 * then renders 'nextpage' if given.
 */
package org.obsara.utilityservices;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/**
 * This utility service removes the session ADOMs named by the 'adom' parameters.
 * 
 */
public class ClearADOM implements ActionService {
	
	
	public void doService(
		ActionServiceContext asc
	) throws ServiceException, IOException {
		ObsaRaRequest request = asc.getRequest();
		// When the ClearADOM service is inactive, nothing is removed and no page is generated.
		if (!Utils.isUtilityServiceActive(request, "ClearADOM")) return;

		
		String []adomnames = request.getParameterValues("adom");
		
		if (adomnames != null) {
			for (int i=0; i<adomnames.length; i++) {
				// A failure on one name is swallowed, so the remaining names are still tried.
				try { request.removeSessionADOM(adomnames[i]); }
				catch (Exception e) { }
			}

		}
		
		String page = request.getParameter("nextpage","");
		// An absent or empty 'nextpage' means no page is generated here.
		if (page.length() != 0) request.generatePage(page);
	}

	
}
