/*
 * Builds one Ajax response per process record that refills an HTML select element. prepare must
 * run first to store the seven parameter definitions; processRecord resolves them, puts the option
 * layout values on the response as properties and attaches an ADOM from the data source. The value
 * node also acts as the node to encrypt when encryptTheValue is true. The response is queued on
 * the request through AjaxProcessManager.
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
 * When run, it creates an Ajax response that changes the value and text of an HTML select form element.
 */
public class RefreshOptionsProcess extends org.obsara.process.Process
{
	private ConfigParameter dataSource;
	private ConfigParameter optionNode;
	/**
	 * Serves twice: sent as a property and, when encryption is on, named as the node to encrypt.
	 */
	private ConfigParameter valueNode;
	private ConfigParameter encryptTheValue;
	private ConfigParameter targetElement;
	private ConfigParameter staticOptionsQty;
	private ConfigParameter responseHandler;
	
	public RefreshOptionsProcess()
	{
	}

	public void prepare() throws ProcessException 
	{	
		if (logger.LEVEL1)
			logger.printres("*PROCESS_STARTED",callDef.getStepName());
			
		try
		{
			dataSource	= processConfig.getParameter("dataSource");
			optionNode = processConfig.getParameter("optionNode");
			valueNode  = processConfig.getParameter("valueNode");
			encryptTheValue = processConfig.getParameter("encryptTheValue");
			targetElement  = processConfig.getParameter("targetElement");
			staticOptionsQty = processConfig.getParameter("staticOptionsQty");
			responseHandler = processConfig.getParameter("responseHandler");
			
			if (logger.LEVEL2)
			{
				logger.printres("*PROCESS_PARAMETERS_LINE");
				logger.printres("REFRESH_OPTIONS_PROCESS_PARAMETERS",
					new String[]{dataSource+"",optionNode+"",valueNode+"",encryptTheValue+"",targetElement+"",staticOptionsQty+"",responseHandler+""});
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
				
			AjaxResponse response = new AjaxResponse();
 		 	// Record index 4 gives a name ending in ".4".
 		 	response.setName(XString.afterLast(callDef.getTargetName(),'.')+"."+prec.getIndex());

 		 	String DataSource		= dataSource.resolve(request).stringValue();
 		 	String OptionNode	 	= optionNode.resolve(request).stringValue();
 		 	String ValueNode	 	= valueNode.resolve(request).stringValue();
 		 	// Defaults to false, so encryption happens only when configured.
 		 	boolean EncryptTheValue = encryptTheValue.resolve(request).booleanValue(false);
 		 	// With encryptTheValue true and valueNode "id", "id" is encrypted; with it false, null
 		 	// is passed and nothing is.
 		 	String nodesToEncrypt = EncryptTheValue? ValueNode: null;
 		 	String TargetElement    = targetElement.resolve(request).stringValue();
 		 	// Passed on as text; this code does not parse it as a number.
 		 	String StaticOptionsQty	= staticOptionsQty.resolve(request).stringValue();
 		 	String ResponseHandler  = responseHandler.resolve(request).stringValue("AjaxMgr.refreshOptionsResponseHandler");

			if (logger.LEVEL2 && (dataSource.hasMScript() || optionNode.hasMScript() || valueNode.hasMScript() || encryptTheValue.hasMScript() || targetElement.hasMScript() || staticOptionsQty.hasMScript() || responseHandler.hasMScript()))
			{
				logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");
				logger.printres("REFRESH_OPTIONS_PROCESS_PARAMETERS",
					new String[]{DataSource,OptionNode,ValueNode,EncryptTheValue+"",TargetElement,StaticOptionsQty+"",ResponseHandler});
			}
			
   			// Sent so the client handler can read option values, texts and the target select
   			// element.
   			response.addReponseProperty("valueNode",ValueNode);					
   			response.addReponseProperty("optionNode",OptionNode);
   			response.addReponseProperty("targetElement",TargetElement);
			response.addReponseProperty("staticOptionsQty",StaticOptionsQty);

			// Built after the properties are set; a failure here leaves the response unqueued.
			ADOM adom = Utils.generateADOM(DataSource,request,nodesToEncrypt);
			response.setADOM(adom);
			
			response.setResponseHandler(ResponseHandler);
			
			// Queued on the request; nothing is written to the client here.
			AjaxProcessManager.addResponse(request,response);
			if (logger.LEVEL2)
				logger.printres("RESPONSE_CREATED");

	    }
	    catch (ConfigParameterException ex)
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
		// Only logs that the step is finishing.
		if (logger.LEVEL2)
			logger.printres("*PROCESS_FINALIZING",callDef.getStepName());
	}
}
