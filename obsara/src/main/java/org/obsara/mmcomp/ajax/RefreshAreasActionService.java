/*
 * Handles an AJAX area refresh. It reads the "actionParams" configuration named by the _cfg
 * request parameter, renders that configuration's sourceAreas into one AjaxResponse carrying its
 * responseHandler, and writes that response through MultiPartAjaxResponse. An exception from these
 * steps, including a missing _cfg or configuration, is written as an error response instead. The
 * finally block closes the writer after either path.
 */
package org.obsara.mmcomp.ajax;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;

public class RefreshAreasActionService implements ActionService
{
	public void doService(ActionServiceContext asc) throws ServiceException, IOException
	{
		ObsaRaServletRequest request = (ObsaRaServletRequest) asc.getRequest();

		MultiPartAjaxResponse mpar = new MultiPartAjaxResponse(request);
		
		try
		{
		    String cfgname = request.getParameter("_cfg");
		    
			if (cfgname == null)
				throw new AjaxException("REQUEST_PARAMETER_MISSING", new String[] { "_cfg" }, null);
		
		    Config config = ConfigManager.getConfig("actionParams", cfgname, request.getOriginPage()); 
		   
		    if (config == null)
		        throw new AjaxException("AJAX_ACTION_MISSING", new String[] { cfgname }, null);
		    
		    String sourceAreas = config.getParameter("sourceAreas").resolve(request).stringValue();
		    // The string passed to stringValue is the handler name used when the configuration
		    // gives none.
		    String responseHandler = config.getParameter("responseHandler").resolve(request).stringValue("AjaxMgr.refreshAreasResponseHandler");		    

		    AjaxResponse response = new AjaxResponse();
			RefreshAreas.extractSourceAreas(sourceAreas, request, response);
			response.setResponseHandler(responseHandler);
			
			mpar.addResponse(response);
		    mpar.build();					
		    
		}
		catch (Exception ex)
		{
		    mpar.buildError(ex);
		}
		finally
		{
			mpar.flush();
		}

	}
}
