/*
 * Answers a Refresh Blocks Ajax action directly. It looks up the action configuration named by the
 * _cfg request parameter for the originating page, builds one response per listed data source and
 * sends them all as one multi-part reply.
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
import org.obsara.util.XString;

/**
 * This is the Refresh Blocks AJAX Action Service.
 *
 */
public class RefreshBlocksActionService implements ActionService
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
			// Thrown inside the try, so a missing configuration becomes an error reply.
			if (config==null)
				throw new AjaxException("AJAX_ACTION_MISSING",new String[] {cfgname},null);
				
			String dsname 	= config.getParameter("dataSources").resolve(request).stringValue();
			String nte	   	= config.getParameter("nodesToEncrypt").resolve(request).stringValue(null);
			String responseHandler = config.getParameter("responseHandler").resolve(request).stringValue("AjaxMgr.refreshBlocksResponseHandler");
			
			String[] dsnames= XString.split(dsname,',');
			// separate the nodes to encrypt; the separator is a ';'.
			String[] ntes 	= XString.split(nte==null?"":nte,';');
			for (int i=0;i<dsnames.length;i++)
			{
				dsname = dsnames[i];
				nte    = i<ntes.length? ntes[i] : null;
				ADOM adom	= Utils.generateADOM(dsname,request,nte);
				AjaxResponse response = new AjaxResponse();
				response.setADOM(adom);
				// Zero-based position of the data source, so "a" is 0 and "b" is 1.
				response.addReponseProperty("blockSeq",i+"");
				response.setResponseHandler(responseHandler);
				mpar.addResponse(response);
			}
			
			mpar.build();		
		}
		catch (Exception ex)
		{
			mpar.buildError(ex);
		}
		finally
		{
			// Runs on both paths, so a normal or error reply is always flushed.
			mpar.flush();
		}
	}	
}
