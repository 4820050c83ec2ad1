/*
 * Answers a Refresh Fields Ajax action directly: it finds the action configuration named by the
 * _cfg parameter, builds a single response from one data source and sends it as a multi-part
 * reply, or an error reply when any step throws.
 */
package org.obsara.mmcomp.ajax;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOM;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;

/**
 * This is an Ajax Action.<p>
 * 
 * When run, it creates a response that changes the values of a list of form's fields values/properties.
 *
 */
public class RefreshFieldsActionService implements ActionService
{
	public void doService(ActionServiceContext asc)throws ServiceException, IOException
	{
		//Retrieve the request:
		ObsaRaServletRequest	request     = (ObsaRaServletRequest) asc.getRequest();
		MultiPartAjaxResponse 		mpar        = new MultiPartAjaxResponse(request);
		
		try
		{
			String cfgname  = request.getParameter("_cfg");
			Config config   = ConfigManager.getConfig("actionParams",cfgname,request.getOriginPage());
			// Thrown inside the try so the catch below turns it into an error reply.
			if (config==null)
				throw new AjaxException("AJAX_ACTION_MISSING",new String[] {cfgname},null);
				
			String dsname 	= config.getParameter("dataSource").resolve(request).stringValue();
			String nte	   	= config.getParameter("nodesToEncrypt").resolve(request).stringValue(null);
			String responseHandler = config.getParameter("responseHandler").resolve(request).stringValue("AjaxMgr.refreshFieldsResponseHandler");
			
			// The whole nodesToEncrypt string, possibly null, goes to the ADOM builder without
			// splitting.
			ADOM adom	= Utils.generateADOM(dsname,request,nte);
			
			AjaxResponse response = new AjaxResponse();
			response.setADOM(adom);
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
			// Flushes on both paths so the client always gets a reply.
			mpar.flush();
		}
	}	
}
