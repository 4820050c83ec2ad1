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
 * The Delete msf function implements {@link MScriptFunction}
 */
public class Delete implements MScriptFunction {

	public Delete() {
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

		File file = null;
		try {

			MMSymbolResolver smr = msfc.getSymbolResolver();
			String fileStr = arguments[0].eval(smr);
			
			file = request.getRealFile(fileStr);
			
			if(logger.LEVEL3) logger.print("File Name: "+request.getRelativePath(file));
			
			boolean success = Filer.delete(file);

			if(logger.LEVEL2) {
				if(success)
					logger.print("The "+kindOf(file)+" '"+request.getRelativePath(file)+"' deleted.");
				else 
					logger.print("Unable to delete file or directory '"+request.getRelativePath(file)+"'");
			} 

			return "\u0005\u0004\u0004\u0005";

		} catch (Exception e) {
			throw new MScriptFunctionException("FML_ERROR_UNABLE_TO_DELETE", new String[]{request.getRelativePath(file)}, e);
		}

	}
	
	private String kindOf(File file) {
		return file.isDirectory()?"Folder ":"File";
	}

}
