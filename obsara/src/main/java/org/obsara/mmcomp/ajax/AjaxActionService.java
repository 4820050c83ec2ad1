/*
 * Serves an AJAX action whose settings come from the "actionParams" configuration named by the
 * _cfg request parameter, looked up in the request's configuration scope. It resolves the
 * dataSource, nodesToEncrypt and responseHandler parameters against the request, builds an ADOM
 * from the data source with Utils.generateADOM, and wraps it in a single AjaxResponse that is
 * added to a MultiPartAjaxResponse and built.
 */
package org.obsara.mmcomp.ajax;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.adom.ADOM;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/**
 * This a generic reader service to load DSOM and "return" it through a ADOMs structure.
 * 
 * @param  _cfg     String -  name of the configuration to use.
 *
 */
public class AjaxActionService implements ActionService
{
    public void doService(ActionServiceContext asc) throws ServiceException, IOException
    {
        
       
        ObsaRaRequest request = asc.getRequest();
        
        MultiPartAjaxResponse mpar = new MultiPartAjaxResponse(request);

        
        
        
        try
        {
            String cfgname = request.getParameter("_cfg");
            
            Config config = ConfigManager.getConfig("actionParams", cfgname , request.getConfigurationScope());
            
            // A missing configuration becomes an AjaxException, so the caller gets an error reply
            // through buildError below instead of a thrown failure.
            if (config == null) throw new AjaxException("AJAX_ACTION_MISSING",new String[]{cfgname}, null);

            String dsname = config.getParameter("dataSource").resolve(request).stringValue();
            // nodesToEncrypt and responseHandler are read with an empty-string default; dataSource
            // is read with no default.
            String nte = config.getParameter("nodesToEncrypt").resolve(request).stringValue("");
            String responseHandler = config.getParameter("responseHandler").resolve(request).stringValue("");
            ADOM adom = Utils.generateADOM(dsname, request, nte);
            
            AjaxResponse response = new AjaxResponse();
            response.setADOM(adom);
            response.setResponseHandler(responseHandler);
            mpar.addResponse(response);
            mpar.build();
            
            
        }
        catch (AjaxException ex)
        {
            mpar.buildError(ex);
            return;
        }
        finally
        {
            // Runs on both the normal and the error path, including after the return in the catch
            // block, so whatever was built is written out.
            mpar.flush();
        }        
    }

}
