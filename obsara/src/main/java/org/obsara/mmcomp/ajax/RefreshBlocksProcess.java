/*
 * Builds one Ajax response per data source for each process record and queues each on the request
 * through AjaxProcessManager. prepare must run first to store the parameter definitions, which
 * processRecord resolves for every record. Data sources and target blocks are comma lists matched
 * by position, and the semicolon list of nodes to encrypt is matched the same way. Each response
 * carries an ADOM built from its data source by Utils.generateADOM.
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
 * When run, it creates Refresh Blocks Ajax responses, one for each data source.
 *
 */
public class RefreshBlocksProcess extends org.obsara.process.Process
{
	private ConfigParameter dataSources;
	private ConfigParameter nodesToEncrypt;
	private ConfigParameter targetBlocks;
	private ConfigParameter responseHandler;
	private ConfigParameter fieldMap;
	
	public RefreshBlocksProcess()
	{
	}

	public void prepare() throws ProcessException 
	{	
		if (logger.LEVEL1)
			logger.printres("*PROCESS_STARTED",callDef.getStepName());
			
		try
		{
			dataSources	= processConfig.getParameter("dataSources");
			nodesToEncrypt = processConfig.getParameter("nodesToEncrypt");
			targetBlocks  = processConfig.getParameter("targetBlocks");
			fieldMap	  = processConfig.getParameter("fieldMap");
			responseHandler = processConfig.getParameter("responseHandler");
			
			if (logger.LEVEL2)
			{
				logger.printres("*PROCESS_PARAMETERS_LINE");
				logger.printres("REFRESH_BLOCKS_PROCESS_PARAMETERS",
					new String[]{dataSources+"", nodesToEncrypt+"", targetBlocks+"", responseHandler+""});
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

 		 	String DataSources		= dataSources.resolve(request).stringValue();
 		 	// A null default means an absent parameter encrypts nothing; the split below turns
 		 	// null into an empty string first.
 		 	String NodesToEncrypt	= nodesToEncrypt.resolve(request).stringValue(null);
 		 	String TargetBlocks	 	= targetBlocks.resolve(request).stringValue();
 		 	String ResponseHandler  = responseHandler.resolve(request).stringValue("AjaxMgr.refreshBlocksResponseHandler");

			if (logger.LEVEL2 && (dataSources.hasMScript() || nodesToEncrypt.hasMScript() || targetBlocks.hasMScript() || responseHandler.hasMScript()))
			{
				logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");
				logger.printres("REFRESH_BLOCKS_PROCESS_PARAMETERS",
					new String[]{DataSources,NodesToEncrypt,TargetBlocks,ResponseHandler});
			}
			
			// Data sources and target blocks are split on ',' but nodes to encrypt on ';'.
			String[] dsList = XString.split(DataSources,',');
			String[] nteList= XString.split(NodesToEncrypt==null? "" : NodesToEncrypt,';');
			String[] tbList = XString.split(TargetBlocks,',');
			
			// The loop follows the data source list, so target blocks beyond its length are not
			// used.
			for (int i=0;i<dsList.length;i++)
			{
				if (logger.LEVEL2)
					logger.printres("PREPARING_RESPONSE_NUM",""+i);
						
				AjaxResponse response = new AjaxResponse();
	 		 	// Record index 2 and the third data source (i = 2) give a name ending in ".2.2".
	 		 	response.setName(XString.afterLast(callDef.getTargetName(),'.')+"."+prec.getIndex()+"."+i);

				// Target blocks pair with data sources by position, so the list needs at least as
				// many entries as dataSources.
				response.addReponseProperty("targetBlock",tbList[i]);					
				// Resolved again for each response, with an empty string when it has no value.
				response.addReponseProperty("fieldMap",fieldMap.resolve(request).stringValue(""));

				// With dataSources "a,b,c" and nodesToEncrypt "x;y", c has no entry and is built
				// with null.
				String nte = i < nteList.length? nteList[i] : null; 
					
				ADOM adom = Utils.generateADOM(dsList[i],request,nte);
				response.setADOM(adom);
				
	   		    response.setResponseHandler(ResponseHandler);

	   		    // Responses are queued in data source order.
	   		    AjaxProcessManager.addResponse(request,response);
	   		    if (logger.LEVEL2)
	   		    	logger.printres("RESPONSE_CREATED");
			}
	    }
	    catch (ConfigParameterException ex)
	    {
	    	if (logger.LEVEL1)
	    		logger.printres("*EXCEPTION_OCCURED",ex.getMessage());
	    	// Each failure kind is logged at level 1 and rethrown wrapped, so responses already
	    	// queued for this record remain queued.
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
