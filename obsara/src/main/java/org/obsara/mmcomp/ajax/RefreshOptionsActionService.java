/*
 * Answers a Refresh Options Ajax action directly: it reads the action configuration named by the
 * _cfg parameter, builds one response from a data source and sends it as a multi-part reply, or an
 * error reply if any step throws.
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
 * This is the Refresh Options AJAX Action Service.
 *
 */
public class RefreshOptionsActionService implements ActionService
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
			if (config==null)
				throw new AjaxException("AJAX_ACTION_MISSING",new String[] {cfgname},null);
				
			String dsname 	= config.getParameter("dataSource").resolve(request).stringValue();
 		 	// The flag defaults to false when not configured.
 		 	boolean evt = config.getParameter("encryptTheValue").resolve(request).booleanValue(false);
			// valueNode is resolved only when encryption is on; it then becomes the node passed
			// for encryption, otherwise null is passed and no node is encrypted.
			String vnode	= evt? config.getParameter("valueNode").resolve(request).stringValue(): null;
			
			String responseHandler = config.getParameter("responseHandler").resolve(request).stringValue("AjaxMgr.refreshOptionsResponseHandler");
			ADOM adom	= Utils.generateADOM(dsname,request,vnode);
			
			AjaxResponse response = new AjaxResponse();
			response.setADOM(adom);
			response.setResponseHandler(responseHandler);
			mpar.addResponse(response);
			
			mpar.build();		
		}
		catch (Exception ex)
		{
			// Any failure, including a missing configuration, is sent as an error reply before the
			// flush.
			mpar.buildError(ex);
		}
		finally
		{
			mpar.flush();
		}
	}	
}
