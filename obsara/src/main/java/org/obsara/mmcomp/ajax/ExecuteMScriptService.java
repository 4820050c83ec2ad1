/*
 * Runs the "mscript" parameter of the "actionParams" configuration named by _cfg for its side
 * effects, looking the configuration up by origin page rather than by configuration scope. The
 * resolved value is discarded. The reply is one AjaxResponse with no ADOM and the fixed handler
 * "AjaxMgr.dummyResponseHandler". Every exception becomes an error reply, and flush runs on both
 * paths.
 */
package org.obsara.mmcomp.ajax;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;

/**
 * Resolves the "mscript" parameter of the given configuration and returns
 * an empty response.
 * 
 * @param  _cfg     String -  name of the configuration to use.
 *
 */
public class ExecuteMScriptService implements ActionService
{
    public void doService(ActionServiceContext asc) throws ServiceException, IOException
    {
        
       
        ObsaRaServletRequest request = (ObsaRaServletRequest)asc.getRequest();
        
        MultiPartAjaxResponse mpar = new MultiPartAjaxResponse(request);
        
        try
        {
            // Variables are adjusted to the origin page before mscript is resolved against this
            // request, the same first step AjaxProcessManager and AjaxViewStateService take.
            request.adjustVarsToPage(request.getOriginPage(false));
            String cfgname = request.getParameter("_cfg");

            Config config = ConfigManager.getConfig("actionParams", cfgname , request.getOriginPage());

            if (config == null) throw new AjaxException("AJAX_ACTION_MISSING",new String[]{cfgname}, null);

            config.getParameter("mscript").resolve(request);
            
            String responseHandler = "AjaxMgr.dummyResponseHandler";

            AjaxResponse response = new AjaxResponse();
            
            response.setResponseHandler(responseHandler);
            
            mpar.addResponse(response);
            mpar.build();

        }
        catch (Exception ex)
        {
            mpar.buildError(ex);
            return;
        }
        finally
        {
            mpar.flush();
        }        
    }
}
