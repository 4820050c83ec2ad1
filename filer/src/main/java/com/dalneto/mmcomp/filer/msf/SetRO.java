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
 * The SetRO msf function implements {@link MScriptFunction}
 */
public class SetRO implements MScriptFunction {

	public SetRO() {
	}

	/* (non-Javadoc)
	 * @see org.obsara.evaluator.MScriptFunction#execute(org.obsara.evaluator.Expression[], org.obsara.evaluator.MScriptFunctionContext)
	 */
	public Object execute(Expression[] arguments, MScriptFunctionContext msfc)
			throws MScriptFunctionException {

		ObsaRaRequest request = msfc.getRequest();
		Logger logger = msfc.getLogger();

		if(arguments.length<1)
			throw new MScriptFunctionException("Less parameters than expected");

		if(arguments.length>1)
			throw new MScriptFunctionException("Excessive parameters specified");

		try {

			MMSymbolResolver smr = msfc.getSymbolResolver();
			String fileStr = arguments[0].eval(smr);
			
			File file = request.getRealFile(fileStr);
			
			if(logger.LEVEL3) logger.print("File Name: "+request.getRelativePath(file));
			
			if(!file.exists())
				throw new MScriptFunctionException("FML_ERROR_FILE_NOT_FOUND", new String[]{request.getRelativePath(file)}, null);
			
			if(!file.setReadOnly())
				throw new MScriptFunctionException("FML_ERROR_UNABLE_TO_SETRO", new String[]{request.getRelativePath(file)}, null);
			
			if(logger.LEVEL2) 
				logger.print("File '"+request.getRelativePath(file)+"' made read-only");

			return "\u0005\u0004\u0004\u0005";

		} catch (MScriptFunctionException me) {
			throw me;
		} catch (Exception e) {
			throw new MScriptFunctionException(e);
		}

	}

}
