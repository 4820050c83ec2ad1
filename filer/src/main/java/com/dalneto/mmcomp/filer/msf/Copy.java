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

/**
 * The Copy msf function implements {@link MScriptFunction}
 */
public class Copy implements MScriptFunction {

	public Copy() {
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

		File sourceFile = null, targetFile = null;
		String sourceStr = null, targetStr = null;
		try {

			MMSymbolResolver smr = msfc.getSymbolResolver();
			sourceStr = arguments[0].eval(smr);
			targetStr = arguments[1].eval(smr);
			
			sourceFile = request.getRealFile(sourceStr);
			targetFile = request.getOutputFile(targetStr, "");
			
			if(logger.LEVEL3) {
				logger.print("Source File : "+request.getRelativePath(sourceFile));
				logger.print("Target File : "+request.getRelativePath(targetFile));
			}
			
			if(!sourceFile.exists())
				throw new MScriptFunctionException("FML_ERROR_FILE_NOT_FOUND", new String[]{request.getRelativePath(sourceFile)}, null);
			
			Filer.copy(sourceFile, targetFile);
			
			return "\u0005\u0004\u0004\u0005";

		} catch (MScriptFunctionException me) {
			throw me;
		} catch (Exception e) {
			throw new MScriptFunctionException("FML_ERROR_UNABLE_TO_COPY", new String[]{request.getRelativePath(sourceFile), request.getRelativePath(targetFile)}, null);
		}

	}

}
