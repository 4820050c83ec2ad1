package org.obsara.utilityservices;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/**
 * Stores the request parameters (except 'nextpage', 'cookieage' and those
 * prefixed with '_') as attributes in the session, and also as cookies if
 * 'cookieage' is positive.
 * 
 */
public class SetAttribute implements ActionService {

	
	public void doService(
		ActionServiceContext asc
	) throws ServiceException, IOException {
		ObsaRaRequest request = asc.getRequest();
		if (!Utils.isUtilityServiceActive(request, "SetAttribute")) return;

		HttpSession ses = request.getSession();
		
		Enumeration e = request.getParameterNames();
		
		// When 'cookieage' is absent, zero or negative, values go only into the session and no
		// cookies are set.
		int maxage = request.getParameterAsInt("cookieage", 0);

		while (e.hasMoreElements()) {
			String prm = (String)e.nextElement();
			if (!prm.equals("nextpage") && !prm.equals("cookieage")) {
				//
				// Do not copy the parameters prefixed with '_'.
				if (prm.length() > 1 && prm.substring(0,1).equals("_")) {
					// A parameter named just '_' fails the length check and is still stored.
					continue;
				}
				String prmVal = request.getParameter(prm, "");
				ses.setAttribute(prm, prmVal);
				if (maxage > 0) {
					request.setCookieValue(prm, prmVal, maxage);
				}
			}
		}
		// Unlike ClearADOM, a page is always generated here, with 'index' as the default.
		String nextpage = request.getParameter("nextpage", "index");
		request.generatePage(nextpage);
	}
}
