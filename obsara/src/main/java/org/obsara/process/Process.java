/*
 * Base for process steps, which implement prepare, processRecord and finalizeProcess. The fields
 * request, processConfig, callDef, callInstance and logger are not assigned in this class, but its
 * helpers rely on them. Completion codes are delegated to the call instance, and message nodes are
 * tagged with the step caption and target name.
 */
package org.obsara.process;

import org.obsara.adom.ADOMNode;
import org.obsara.evaluator.MScriptException;
import org.obsara.exception.ObsaRaException;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

public abstract class Process {

	protected ObsaRaRequest request;
	protected ProcessConfig processConfig;
	protected CallDefinition callDef;
	protected CallInstance callInstance;
	protected Logger logger;
	
	public Process() {
	}
	
	public abstract void prepare() throws ProcessException;
	public abstract void processRecord(ProcessRecord prec) throws ProcessException;
	public abstract void finalizeProcess() throws ProcessException;


	public String resolve(String text) throws MScriptException {
		return request.resolve(text);
	}

  public void setCompletionCode(int completionCode) {
    callInstance.setCompletionCode(completionCode);
  }

  public int getCompletionCode() {
    return callInstance.completionCode;
  }

	public ADOMNode createMessage(String messageId, String[] arguments, Object details) {
		String unitName="";
		try {
			// The unit name for the message lookup comes from the exception's resource bundle when
			// details is a ProcessException, otherwise from the process configuration.
			if (details instanceof ProcessException) {
				unitName=((ProcessException)details).getResBundleName();
			}
			if (unitName==null||unitName.length()==0)
				unitName=callDef.getProcessConfig().getUnitName();
		} catch (Exception e) {
		}
		ADOMNode msgNode=request.createMessage(unitName, messageId, arguments, details);
		msgNode.setNodeValue("stepname", callDef.getStepCaption());
		msgNode.setNodeValue("processname", callDef.getTargetName());
		return msgNode;
  }

  public ADOMNode createMessage(Exception exception) {
		String unitName=null;
		String[] args=null;
		String messageId;
		// For any other exception, the unit name and arguments stay null and the exception message
		// serves as the message id.
		if (exception instanceof ObsaRaException) {
			ObsaRaException e=(ObsaRaException)exception;
			unitName=e.getResBundleName();
			messageId=e.getMessage();
			args=e.getArguments();
			if (unitName==null||unitName.length()==0)
				unitName=callDef.getProcessConfig().getUnitName();
		}
		else {
			messageId=exception.getMessage();
		}
		ADOMNode msgNode=request.createMessage(unitName, messageId, args, exception);
    msgNode.setNodeValue("stepname", callDef.getStepCaption());
    msgNode.setNodeValue("processname", callDef.getTargetName());
    return msgNode;
  }

}
