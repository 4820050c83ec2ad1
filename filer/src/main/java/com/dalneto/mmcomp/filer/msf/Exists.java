/*
 * Script function that reports whether the file named by its first argument exists, returning
 * Boolean true or false. The name is evaluated against the script's symbols and mapped through the
 * request to a real file. Extra arguments are ignored.
 */
package com.dalneto.mmcomp.filer.msf;

import java.io.File;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

/**
 * The Exists msf function implements {@link MScriptFunction}
 */
public class Exists implements MScriptFunction {

	public Exists() {
	}

	/* (non-Javadoc)
	 * @see org.obsara.evaluator.MScriptFunction#execute(org.obsara.evaluator.Expression[], org.obsara.evaluator.MScriptFunctionContext)
	 */
	public Object execute(Expression[] arguments, MScriptFunctionContext msfc)
			throws MScriptFunctionException {

		ObsaRaRequest request = msfc.getRequest();
		Logger logger = msfc.getLogger();

		// This check sits outside the try, so its message is thrown as is; any later failure, such
		// as in evaluation or path mapping, is wrapped instead.
		if(arguments.length<1)
			throw new MScriptFunctionException("Less parameters than expected");

		try {

			MMSymbolResolver smr = msfc.getSymbolResolver();
			String fileStr = arguments[0].eval(smr);
			
			File file = request.getRealFile(fileStr);
			
			if(logger.LEVEL3) logger.print("File Name: "+request.getRelativePath(file));
			
			if(file.exists())
				return new Boolean(true);
			else
				return new Boolean(false);

		} catch (Exception e) {
			throw new MScriptFunctionException(e);
		}

	}

}
