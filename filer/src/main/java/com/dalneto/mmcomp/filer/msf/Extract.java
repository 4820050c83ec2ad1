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
 * The Extract msf function implements {@link MScriptFunction}
 */
public class Extract implements MScriptFunction {

	public Extract() {
	}

	/* (non-Javadoc)
	 * @see org.obsara.evaluator.MScriptFunction#execute(org.obsara.evaluator.Expression[], org.obsara.evaluator.MScriptFunctionContext)
	 */
	public Object execute(Expression[] arguments, MScriptFunctionContext msfc)
			throws MScriptFunctionException {

		try {

			ObsaRaRequest request = msfc.getRequest();
			Logger logger = msfc.getLogger();

			if(arguments.length<3)
				throw new MScriptFunctionException("Less parameters than expected");

			MMSymbolResolver smr = msfc.getSymbolResolver();
			String source = arguments[0].eval(smr);
			String entry = arguments[1].eval(smr);
			String target = arguments[2].eval(smr);
			
			File sourceFile = request.getRealFile(source);
			File targetFile = request.getOutputFile(target, "");
			
			if(logger.LEVEL3) {
				logger.print("Zip File    : "+request.getRelativePath(sourceFile));
				logger.print("Entry Name  : "+entry);
				logger.print("Output File : "+request.getRelativePath(targetFile));
			}
			
			if(!sourceFile.exists())
				throw new MScriptFunctionException("FML_ERROR_FILE_NOT_FOUND", new String[]{request.getRelativePath(sourceFile)}, null);
			
			try {
				Filer.extractFromZip(sourceFile, entry, targetFile);
			} catch (Exception ee) {
				throw new MScriptFunctionException("FML_ERROR_UNABLE_TO_EXTRACT", new String[]{request.getRelativePath(sourceFile), entry, request.getRelativePath(targetFile)}, null);
			}
			
			return "\u0005\u0004\u0004\u0005";

		} catch (MScriptFunctionException me) {
			throw me;
		} catch (Exception e) {
			throw new MScriptFunctionException(e);
		}

	}

}
