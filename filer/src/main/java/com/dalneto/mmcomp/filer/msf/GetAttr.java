/*
 * Script function returning one attribute of a file as a string, where the first argument names
 * the file and the second the attribute. Names other than RELNAME go straight to
 * Filer.getFileAttrValue, while RELNAME is built from FULLNAME. A missing file raises
 * FML_ERROR_FILE_NOT_FOUND.
 */
package com.dalneto.mmcomp.filer.msf;

import com.dalneto.mmcomp.filer.Filer;

import java.io.File;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.XString;

/**
 * The GetAttr msf function implements {@link MScriptFunction}
 */
public class GetAttr implements MScriptFunction {

	public GetAttr() {
	}

	/* (non-Javadoc)
	 * @see org.obsara.evaluator.MScriptFunction#execute(org.obsara.evaluator.Expression[], org.obsara.evaluator.MScriptFunctionContext)
	 */
	public Object execute(Expression[] arguments, MScriptFunctionContext msfc)
			throws MScriptFunctionException {

		ObsaRaRequest request = msfc.getRequest();
		Logger logger = msfc.getLogger();

		if(arguments.length<2)
			throw new MScriptFunctionException("Less parameters than expected");

		try {

			MMSymbolResolver smr = msfc.getSymbolResolver();
			String fileStr = arguments[0].eval(smr);
			String attrStr = arguments[1].eval(smr);
			
			File file = request.getRealFile(fileStr);
			
			if(logger.LEVEL3) logger.print("File Name: "+request.getRelativePath(file));
			
			if(!file.exists())
				throw new MScriptFunctionException("FML_ERROR_FILE_NOT_FOUND", new String[]{request.getRelativePath(file)}, null);
			
			String attrVal = "";
			// RELNAME passes the FULLNAME value and the site root's real path to XString.after,
			// giving the name relative to that root instead of an absolute one.
			if(attrStr.equals("RELNAME")){
				attrVal = Filer.getFileAttrValue(file, "FULLNAME").toString();
				attrVal = XString.after(attrVal, request.getRealPath("/"));
			}
			else {
				// A null attribute value makes toString throw, and the generic catch wraps that.
				attrVal = Filer.getFileAttrValue(file, attrStr).toString();
			}
				return attrVal;

		} catch (MScriptFunctionException me) {
			// Rethrown unchanged so the not-found key survives instead of being wrapped.
			throw me;
		} catch (Exception e) {
			throw new MScriptFunctionException(e);
		}

	}

}
