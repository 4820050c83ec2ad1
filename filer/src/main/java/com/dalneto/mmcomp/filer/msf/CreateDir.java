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
 * The CreateDir msf function implements {@link MScriptFunction}
 */
public class CreateDir implements MScriptFunction {

	public CreateDir() {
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

		File dir = null;
		try {

			MMSymbolResolver smr = msfc.getSymbolResolver();
			String dirName = arguments[0].eval(smr);

			dir = request.getRealFile(dirName);
			
			if(logger.LEVEL3) logger.print("Folder Name: "+request.getRelativePath(dir));
			
			boolean success = dir.mkdirs();

			if(logger.LEVEL2) {
				if(success)
					logger.print("The "+kindOf(dir)+" '"+request.getRelativePath(dir)+"' created.");
				else 
					logger.print("Unable to create directory '"+request.getRelativePath(dir)+"'");
			} 

			return "\u0005\u0004\u0004\u0005";

		} catch (Exception e) {
			throw new MScriptFunctionException("FML_ERROR_UNABLE_TO_DELETE", new String[]{request.getRelativePath(dir)}, e);
		}

	}
	
	private String kindOf(File file) {
		return file.isDirectory()?"Folder ":"File";
	}

}
