/*
 * With cmd=start, copies every request parameter whose name starts with "sf_" into a fresh session
 * ADOM named after the security domain, and stores a summary string under _criteria. Any other cmd
 * removes that ADOM. In both cases the page named by nextpage is generated, or "index" when
 * nextpage is absent.
 */
package org.obsara.mmcomp.security;

import java.io.IOException;
import java.util.Enumeration;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOM;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/// Stores the "sf_" search parameters of the request as user query criteria, or removes them.

public class StartUserQueryService implements ActionService
{
  public void doService(ActionServiceContext asc) throws ServiceException, IOException
  {
    ObsaRaRequest		request	= asc.getRequest();
		String							secdom	= request.getPlainParameter("secdom", "main");
		String							adomName= "mor_security_searchcriteria_"+secdom;
    
    String			cmd	= request.getParameter("cmd");
    
    if (cmd.equals("start"))
    {
      ADOM			criteria	= request.newSessionADOM(adomName);
      
      String			parmName;
      String			parmValue;
      String			sstr	= "";
      
      Enumeration	en	= request.getParameterNames();
      while (en.hasMoreElements())
      {
        parmName	= (String)en.nextElement();
        if (!parmName.startsWith("sf_"))	continue;
        parmValue	= request.getParameter(parmName, "");
        criteria.setNodeValue(parmName,	parmValue);
        // The summary drops the "sf_" prefix and follows enumeration order. For example,
        // sf_name=Bob and sf_city=Rome give "name=Bob;city=Rome;".
        sstr+=parmName.substring(3)+"="+parmValue+";";
      }
      criteria.setNodeValue("_criteria", sstr);
    }
    else
    {
      request.removeSessionADOM(adomName);
    }
				
    request.generatePage(request.getParameter("nextpage", "index"));
  }
}
