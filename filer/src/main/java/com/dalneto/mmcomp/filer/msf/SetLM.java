package com.dalneto.mmcomp.filer.msf;

import java.io.File;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

public class SetLM implements MScriptFunction {
	public Object execute(Expression[] arguments, MScriptFunctionContext context) throws MScriptFunctionException {
		ObsaRaRequest request = context.getRequest();
		Logger logger = context.getLogger();

		if (arguments.length < 2) {
			throw new MScriptFunctionException("Less parameters than expected");
		}
		try {
			MMSymbolResolver symbolResolver = context.getSymbolResolver();
			String fileName = arguments[0].eval(symbolResolver);
			File file = request.getRealFile(fileName);
			if (logger.LEVEL3) {
				logger.print("File Name: " + request.getRelativePath(file));
			}
			if (!file.exists()) {
				throw new MScriptFunctionException(
					"FML_ERROR_FILE_NOT_FOUND",
					new String[] {request.getRelativePath(file)},
					null);
			}
			Long lastModified = new Long(arguments[1].eval(symbolResolver));
			if (!file.setLastModified(lastModified)) {
				throw new MScriptFunctionException(
					"FML_ERROR_UNABLE_TO_SETLM",
					new String[] { request.getRelativePath(file), ""+lastModified },
					null);
			}
			if (logger.LEVEL2) {
				logger.print(
					"Last modification time of file '"
						+ request.getRelativePath(file)
						+ "' set to '"+lastModified+"'");
			}
			return "\u0005\u0004\u0004\u0005";
		} catch (MScriptFunctionException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MScriptFunctionException(ex);
		}
	}
}
