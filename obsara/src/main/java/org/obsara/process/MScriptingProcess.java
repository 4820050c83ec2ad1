/*
 * Evaluates an MScript once per record and joins the single-line results with newlines. prepare
 * reads the "mscript" parameter and builds the resolver. If the script starts with "_MSCRIPT_TEST
 * ", the text after the first space names a test slot, and the script is taken from the request
 * parameter of that name or else from the symbol s:/mscripttest/<name>. In test mode,
 * finalizeProcess stores the joined output under the same key with a _RESULT suffix.
 */
package org.obsara.process;

import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.evaluator.SymbolResolvingException;
import org.obsara.util.XString;

public class MScriptingProcess extends Process {

	private MMSymbolResolver mmsr;
	private boolean test=false;
	private StringBuffer sb;
	private MScriptResolver resolver;
	private String testPrm="";
	
	public void prepare() throws ProcessException {
		try {
			mmsr=request.getSymbolResolver();
			if (logger.LEVEL1) {
				logger.printres("PROCESS_STARTED", callDef.getStepCaption() );
			}
			String mscriptStr=callDef.getProcessConfig()
				.getParameter("mscript").stringValue();
			if (mscriptStr.startsWith("_MSCRIPT_TEST ")) {
				test=true;
				testPrm=XString.after(mscriptStr,' ',null);
				if (testPrm!=null) {
					// A script sent with the request wins and is stored for later requests;
					// without one, the previously stored script is used.
					mscriptStr=request.getParameter(testPrm,null);
					if (mscriptStr==null) {
						mscriptStr=mmsr.getValue("s:/mscripttest/"+testPrm);
					}
					else {
						mmsr.setValue("s:/mscripttest/"+testPrm, mscriptStr);
					}
				}
				else {
					mscriptStr=mmsr.getValue("s:/mscripttest/"+testPrm);
				}
			}
			if (logger.LEVEL2) {
				logger.printres("PROCESS_PARAMETERS", 
					"\n MScript    : "+mscriptStr );
			}
			resolver=new MScriptResolver(mscriptStr, request.getSymbolResolver());
			sb=new StringBuffer(256);
		}
		catch (Exception ex) {
			if (logger.LEVEL1) {
				logger.printres("EXCEPTION_OCCURED", ex.getMessage() );
			}
			createMessage(ex);
			setCompletionCode(12);
		}
	}

	public void processRecord(ProcessRecord prec) throws ProcessException {
		try {
		  // Newlines are stripped from each result so that the separators added below mark record
		  // boundaries. Results "a\nb" and then "c" give "ab\nc".
		  String result=resolver.resolve().replaceAll("\n","");
		  if (sb.length()>0) {
		  	sb.append("\n");
		  }
		  sb.append(result);									 
		}
		catch (MScriptException ex) {
			// In test mode the exception is not logged, but it is still thrown.
			if (!test&&logger.LEVEL1) {
				logger.printres("EXCEPTION_OCCURED", ex.getMessage() );
			}
			throw new ProcessException(ex);
		}
	}

	public void finalizeProcess() throws ProcessException {
		if (logger.LEVEL2) {
			logger.printres("PROCESS_FINALIZING", callDef.getStepCaption() );
		}
		if (test) {
			try {
				mmsr.setValue("s:/mscripttest/"+testPrm+"_RESULT", sb.toString());
			}
			catch (SymbolResolvingException ex) {
				createMessage(ex);
				setCompletionCode(12);
			}
		}
	}

}
