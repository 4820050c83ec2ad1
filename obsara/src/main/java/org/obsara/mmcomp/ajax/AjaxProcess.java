/*
 * Runs as a step of the process engine and turns each processed record into an AjaxResponse.
 * prepare reads the dataSource, nodesToEncrypt and responseHandler parameters once from the step
 * configuration. processRecord resolves them against the current request for every record, so
 * mscript-driven values can differ per record. It then builds an ADOM with Utils.generateADOM and
 * hands the response to AjaxProcessManager.addResponse, which attaches it to the multipart reply
 * of the running AJAX request. Configuration and AJAX failures are rethrown as ProcessException.
 */
package org.obsara.mmcomp.ajax;

import org.obsara.adom.ADOM;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.XString;

public class AjaxProcess extends org.obsara.process.Process
{

    /**
     * Set only in prepare; processRecord dereferences all three, so prepare must have run first.
     */
    private ConfigParameter dataSource;
    private ConfigParameter nodesToEncrypt;
    private ConfigParameter responseHandler;

    public void prepare() throws ProcessException
    {
        if (logger.LEVEL1) logger.printres("*PROCESS_STARTED",callDef.getStepName());
        try
        {
            dataSource = processConfig.getParameter("dataSource");
            nodesToEncrypt = processConfig.getParameter("nodesToEncrypt");
            responseHandler = processConfig.getParameter("responseHandler");
            if (logger.LEVEL2)
            {
                logger.printres("*PROCESS_PARAMETERS_LINE");
                logger.printres("AJAX_PROCESS_PARAMETERS",new String[]{dataSource+"",nodesToEncrypt+"", responseHandler+""});
            }
            
        }
        catch(ConfigParameterException ex)
        {
            throw new ProcessException(ex);
        }
    }

    public void processRecord(ProcessRecord prec) throws ProcessException
    {
        try
        {
            if (logger.LEVEL2) logger.printres("*PROCESSING_RECORD", ""+prec.getIndex());
            AjaxResponse response = new AjaxResponse();
            // The name is the last dot-separated segment of the target name plus the record index,
            // for example target "page.grid" with index 3 gives "grid.3".
            response.setName(XString.afterLast(callDef.getTargetName(), '.')+"."+prec.getIndex());
            
            
            String DataSource = dataSource.resolve(request).stringValue();
            // nodesToEncrypt is read with a null default, while the other two use the no-argument
            // stringValue.
            String NodesToEncrypt = nodesToEncrypt.resolve(request).stringValue(null);
            String ResponseHandler = responseHandler.resolve(request).stringValue();
            
            // Resolved values are logged only when at least one parameter carries mscript; the
            // plain parameters were already logged in prepare.
            if (logger.LEVEL2 && ( dataSource.hasMScript() || nodesToEncrypt.hasMScript() || responseHandler.hasMScript()) )
            {
                logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");
                logger.printres("REFRESH_FIELDS_PROCESS_PARAMETERS",new String[]{DataSource,NodesToEncrypt,ResponseHandler});
            }
            // The handler name is stored twice: as the "responseHandler" entry of the response
            // props and as the response handler field.
            response.addReponseProperty("responseHandler", ResponseHandler);
            ADOM adom = Utils.generateADOM(DataSource, request, NodesToEncrypt);
            response.setADOM(adom);
            response.setResponseHandler(ResponseHandler);
            // If the request has no "ajax.http.response" attribute, addResponse does nothing and
            // this response is dropped.
            AjaxProcessManager.addResponse(request, response);
            if (logger.LEVEL2) logger.printres("RESPONSE_CREATED");
        }
        catch(ConfigParameterException ex)
        {
            if (logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED",ex.getMessage());
            throw new ProcessException(ex);
        }
        catch(AjaxException ex)
        {
            if (logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED",ex.getMessage());
            throw new ProcessException(ex);
        }
    }

    public void finalizeProcess() throws ProcessException
    {
        if (logger.LEVEL2) logger.printres("*PROCESS_FINALIZING",callDef.getStepName());
    }

}
