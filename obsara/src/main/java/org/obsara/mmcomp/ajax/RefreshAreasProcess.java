/*
 * Builds one Ajax response per process record from named source areas, addressed to the configured
 * target areas. prepare must run first, because it stores the three parameter definitions that
 * processRecord resolves against the current request for each record. Each response is queued on
 * the request through AjaxProcessManager instead of being written here, and finalizeProcess only
 * logs.
 */
package org.obsara.mmcomp.ajax;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.util.XString;

/**	
 * This is an [$AJAX Refresh] pseudo-process.<p>
 * 
 * When run, it creates Refresh Areas Ajax responses. See to {@link RefreshAreas}
 *
 */
public class RefreshAreasProcess extends org.obsara.process.Process
{
	/**
	 * Unresolved parameter definitions read once in prepare; they are resolved again per record
	 * because they may contain M-Script.
	 */
	private ConfigParameter sourceAreas;
	private ConfigParameter targetAreas;
	private ConfigParameter responseHandler;
	
	public RefreshAreasProcess()
	{
	}

	public void prepare() throws ProcessException 
	{	
		if (logger.LEVEL1)
			logger.printres("*PROCESS_STARTED",callDef.getStepName());
			
		try
		{
			sourceAreas	 = processConfig.getParameter("sourceAreas");
			targetAreas  = processConfig.getParameter("targetAreas");
			responseHandler = processConfig.getParameter("responseHandler");
			
			if (logger.LEVEL2)
			{
				logger.printres("*PROCESS_PARAMETERS_LINE");
				logger.printres("REFRESH_AREAS_PROCESS_PARAMETERS",
					sourceAreas.toString(),
					targetAreas.toString(),
					responseHandler.toString());
			}
		}
		catch (ConfigParameterException ex)
		{
			// A missing or invalid parameter stops the process before any record is handled.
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

 		 	String SourceAreas	= sourceAreas.resolve(request).stringValue();
 		 	String TargetAreas  = targetAreas.resolve(request).stringValue();
 		 	// Without a configured value the handler defaults to
 		 	// AjaxMgr.refreshAreasResponseHandler.
 		 	String ResponseHandler = responseHandler.resolve(request).stringValue("AjaxMgr.refreshAreasResponseHandler");

			// Resolved values are logged only when some parameter holds M-Script; otherwise they
			// match what prepare already logged.
			if (logger.LEVEL2 && (sourceAreas.hasMScript() || targetAreas.hasMScript() || responseHandler.hasMScript()))
			{
				logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");
				logger.printres("REFRESH_AREAS_PROCESS_PARAMETERS",
					SourceAreas,
					TargetAreas,
					ResponseHandler);
			}
			
			AjaxResponse response = new AjaxResponse();
 		 	// The name ends with a dot and the record index, so record 3 gets a name ending in
 		 	// ".3" and records of one step stay distinct.
 		 	response.setName(XString.afterLast(callDef.getTargetName(),'.')+"."+prec.getIndex());
 		 	response.addReponseProperty("targetAreas",TargetAreas);
			// The request must be an ObsaRaServletRequest, or this cast fails.
			RefreshAreas.extractSourceAreas(
				SourceAreas,
				(ObsaRaServletRequest) request,
				response);

 		 	response.setResponseHandler(ResponseHandler);

 		 	AjaxProcessManager.addResponse(request,response);
 		 	if (logger.LEVEL2)
 		 		logger.printres("RESPONSE_CREATED");
	    }
	    catch (ConfigurationException ex)
	    {
	    	if (logger.LEVEL1)
	    		logger.printres("*EXCEPTION_OCCURED",ex.getMessage());
	    	// Both failure kinds are logged at level 1 and rethrown wrapped in ProcessException.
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
		if (logger.LEVEL2)
			logger.printres("*PROCESS_FINALIZING",callDef.getStepName());
	}
}
