/*
 * Builds one Ajax response per process record that updates form fields. prepare must run first to
 * store the six parameter definitions; processRecord resolves them against the request, copies the
 * field mapping parameters onto the response as properties and attaches an ADOM built from the
 * data source. The response is queued on the request through AjaxProcessManager, and
 * finalizeProcess only logs.
 */
package org.obsara.mmcomp.ajax;

import org.obsara.adom.ADOM;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.XString;

/**	
 * This is an [$AJAX Refresh] pseudo-process.<p>
 * 
 * When run, it creates an Ajax Response that changes the values of a list of form's fields values/properties.<p>
 * 
 * The parameters<p>
 * <pre>
 * dataNodes
 * targetElements
 * targetElementAttrs
 * </pre><p>
 * 
 * are passed on as response properties; the data is extracted from the <i>dataSource</i>.
 */
public class RefreshFieldsProcess extends org.obsara.process.Process
{
	private ConfigParameter dataSource;
	private ConfigParameter nodesToEncrypt;
	private ConfigParameter dataNodes;
	private ConfigParameter targetElements;
	private ConfigParameter targetElementAttrs;
	private ConfigParameter responseHandler;
	
	public RefreshFieldsProcess()
	{
	}

	public void prepare() throws ProcessException 
	{	
		if (logger.LEVEL1)
			logger.printres("*PROCESS_STARTED",callDef.getStepName());
			
		try
		{
			dataSource	= processConfig.getParameter("dataSource");
			nodesToEncrypt = processConfig.getParameter("nodesToEncrypt");
			dataNodes	= processConfig.getParameter("dataNodes");
			targetElements  = processConfig.getParameter("targetElements");
			targetElementAttrs = processConfig.getParameter("targetElementAttrs");
			responseHandler = processConfig.getParameter("responseHandler");
			
			if (logger.LEVEL2)
			{
				logger.printres("*PROCESS_PARAMETERS_LINE");
				logger.printres("REFRESH_FIELDS_PROCESS_PARAMETERS",
					new String[] {dataSource+"", nodesToEncrypt+"", dataNodes+"", targetElements+"", targetElementAttrs+"", responseHandler+""});
			}
		}
		catch (ConfigParameterException ex)
		{
			throw new ProcessException(ex);
		}
	}

	public void processRecord(ProcessRecord prec)
		throws ProcessException 
	{
		try
		{
			if (logger.LEVEL2)
				logger.printres("*PROCESSING_RECORD",""+prec.getIndex());
				
			// Created before parameters are resolved; if resolving throws, the response is dropped
			// and never queued.
			AjaxResponse response = new AjaxResponse();
 		 	response.setName(XString.afterLast(callDef.getTargetName(),'.')+"."+prec.getIndex());
			
 		 	String DataSource		= dataSource.resolve(request).stringValue();
 		 	// Null when absent, meaning no nodes are encrypted.
 		 	String NodesToEncrypt	= nodesToEncrypt.resolve(request).stringValue(null);
 		 	String DataNodes	 	= dataNodes.resolve(request).stringValue();
 		 	String TargetElements   = targetElements.resolve(request).stringValue();
 		 	// Only the element attributes default to an empty string; data nodes and target
 		 	// elements take no default.
 		 	String TargetElementAttrs   = targetElementAttrs.resolve(request).stringValue("");
 		 	String ResponseHandler  = responseHandler.resolve(request).stringValue("AjaxMgr.refreshFieldsResponseHandler");

			// Resolved values are logged only when a parameter holds M-Script, since prepare
			// already logged the static ones.
			if (logger.LEVEL2 && (dataSource.hasMScript() || nodesToEncrypt.hasMScript() || dataNodes.hasMScript() || targetElements.hasMScript() || targetElementAttrs.hasMScript() || responseHandler.hasMScript()))
			{
				logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");
				logger.printres("REFRESH_FIELDS_PROCESS_PARAMETERS",
					new String[]{DataSource,NodesToEncrypt,DataNodes,TargetElements,TargetElementAttrs,ResponseHandler+""});
			}
			
			// These three values go to the client unchanged; the process does not check that their
			// entries line up.
			response.addReponseProperty("dataNodes",DataNodes);
			response.addReponseProperty("targetElements",TargetElements);
			response.addReponseProperty("targetElementAttrs",TargetElementAttrs);
			
			// The whole nodesToEncrypt value is passed at once, unlike the per-block split in the
			// blocks process.
			ADOM adom = Utils.generateADOM(DataSource,request,NodesToEncrypt);
			response.setADOM(adom);
			
   		    response.setResponseHandler(ResponseHandler);

   		    // Queued for this request; sending happens elsewhere.
   		    AjaxProcessManager.addResponse(request,response);
   		    if (logger.LEVEL2)
   		    	logger.printres("RESPONSE_CREATED");
	    }
	    catch (ConfigParameterException ex)
	    {
	    	if (logger.LEVEL1)
	    		logger.printres("*EXCEPTION_OCCURED",ex.getMessage());
	    	// Each failure kind is logged at level 1 and rethrown wrapped in ProcessException.
	    	throw new ProcessException(ex);
	    }
	    catch (AjaxException ex)
	    {
	    	if (logger.LEVEL1)
	    		logger.printres("*EXCEPTION_OCCURED",ex.getMessage());
	    	throw new ProcessException(ex);
	    }
	}

	public void finalizeProcess() throws ProcessException
	{
		// Nothing to release; only logs the end of the step.
		if (logger.LEVEL2)
			logger.printres("*PROCESS_FINALIZING",callDef.getStepName());
	}
}
