/*
 * Sets debug levels per unit for the current session from request parameters, once
 * Utils.isUtilityServiceActive allows the "Debug" service. Each parameter name is a unit; its
 * value is normalised to "0" to "3" and stored as the session attribute "__debugswitch_" plus the
 * unit, and a short HTML confirmation is written.
 */
package org.obsara.utilityservices;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class Debug implements ActionService{
  public void doService(ActionServiceContext asc)
    throws ServiceException, IOException{

    ObsaRaRequest request = asc.getRequest();
    // Returns without writing any response while the service is not active.
    if (!Utils.isUtilityServiceActive(request, "Debug")) return;

    Enumeration e = request.getParameterNames();
    while(e.hasMoreElements()){
      String unit = (String) e.nextElement();
      String value = request.getPlainParameter(unit);
      // "on" in any case gives "3"; "off", empty and any other text, such as "5", give "0".
      if (value == null || value.equals(""))
	value = "0";
      else if (value.equalsIgnoreCase("off"))
	value = "0";
      else if (value.equalsIgnoreCase("on"))
	value = "3";
      else if (value.equals("1"))
	value = "1";
      else if (value.equals("2"))
	value = "2";
      else if (value.equals("3"))
	value = "3";
      else
	value = "0";

      HttpSession ses = request.getSession();
      String swname = "__debugswitch_" + unit;
      // Stored in the session, so the level affects only this user's session.
      ses.setAttribute(swname, value);

      request.setNoCache();
      HttpServletResponse response = request.getResponse();
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      // the unit name comes from the request, escape it before writing it into the page
      String htmlUnit = unit.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
	.replace("\"", "&quot;").replace("'", "&#39;");
      // The value is always one of "0" to "3" at this point, so only the unit needs escaping.
      out.println("<html><body>Debug level of '" + htmlUnit + "' set to " + value + "</body></html>");
      out.close();
      
    }

  }
  
}
