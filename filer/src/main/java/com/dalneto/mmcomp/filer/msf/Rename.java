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
 * The Rename msf function implements {@link MScriptFunction}
 */
public class Rename implements MScriptFunction {

	public Rename() {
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

		File source = null, target = null;
		try {

			MMSymbolResolver smr = msfc.getSymbolResolver();
			String fileStr = arguments[0].eval(smr);
			String targetStr = arguments[1].eval(smr);
			
			source = request.getRealFile(fileStr);
			target = request.getOutputFile(targetStr, "");
			
			if(logger.LEVEL3) {
				logger.print("File name : "+request.getRelativePath(source));
				logger.print("New  name : "+request.getRelativePath(target));
			}
			
			if(!source.exists())
				throw new MScriptFunctionException("FML_ERROR_FILE_NOT_FOUND", new String[]{source.getAbsolutePath()}, null);

			boolean suc=false;
			try {
				suc = Filer.rename(source, target);
			} catch (Exception e){
				throw new MScriptFunctionException(e);
			}
		
			if(!suc)
				throw new MScriptFunctionException("FML_ERROR_UNABLE_TO_RENAME", new String[] { source.getAbsolutePath(), target.getAbsolutePath() }, null);

			if(logger.LEVEL2) 
				logger.print("The file '"+request.getRelativePath(source)+"' has successfully renamed to '"+request.getRelativePath(target)+"'");
				

			return "\u0005\u0004\u0004\u0005";

		} catch (MScriptFunctionException me) {
			throw me;
		} catch (Exception e) {
			throw new MScriptFunctionException("FML_ERROR_UNABLE_TO_COPY", new String[]{source.getAbsolutePath(), request.getRelativePath(target)}, null);
		}

	}

}
