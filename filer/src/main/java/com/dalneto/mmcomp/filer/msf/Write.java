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

public class Write implements MScriptFunction {
	/**
	 * Writes content to a file.
	 * @parameters file,content,true(optional)
	 */
	public Object execute(Expression[] arguments, MScriptFunctionContext context) throws MScriptFunctionException {
		ObsaRaRequest request = context.getRequest();
		Logger logger = context.getLogger();

		if (arguments.length < 2) {
			throw new MScriptFunctionException("Less parameters than expected");
		}
		try {
			MMSymbolResolver symbolResolver = context.getSymbolResolver();
			String fileName = arguments[0].eval(symbolResolver);
			File file = request.getOutputFile(fileName, "text/plain");
			if (logger.LEVEL3) {
				logger.print("File Name: " + request.getRelativePath(file));
			}
			String content = arguments[1].eval(symbolResolver);
			boolean append = false;
			if (arguments.length > 2) {
				append = arguments[2].evalBool(symbolResolver);
			}
			Filer.writeFile(file, content, append);
			if (logger.LEVEL3) {
				logger.print(content.length() + " bytes written to " + request.getRelativePath(file));
			}
			return "\u0005\u0004\u0004\u0005";
		} catch (MScriptFunctionException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MScriptFunctionException(ex);
		}
	}
}
