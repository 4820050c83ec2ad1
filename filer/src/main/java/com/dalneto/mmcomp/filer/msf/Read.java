/*
 * Script function returning the whole content of the file named by its first argument, read
 * through Filer.readFile. It evaluates the name, maps it to a real file, checks that the file
 * exists and logs the length at log level 3.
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

/**
 * The Read msf function implements {@link MScriptFunction}
 */
public class Read implements MScriptFunction {

	public Read() {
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

		try {

			MMSymbolResolver smr = msfc.getSymbolResolver();
			String fileStr = arguments[0].eval(smr);
			
			File file = request.getRealFile(fileStr);
			
			if(logger.LEVEL3) logger.print("File Name: "+request.getRelativePath(file));
			
			// Checking first gives the specific FML_ERROR_FILE_NOT_FOUND key, which the catch
			// below rethrows as is; other errors, such as read failures, are wrapped generically.
			if(!file.exists())
				throw new MScriptFunctionException("FML_ERROR_FILE_NOT_FOUND", new String[]{request.getRelativePath(file)}, null);
			
			String content = Filer.readFile(file);
			
			if(logger.LEVEL3) 
				logger.print(content.length()+" bytes read from "+request.getRelativePath(file));
			
			return content;

		} catch (MScriptFunctionException me) {
			throw me;
		} catch (Exception e) {
			throw new MScriptFunctionException(e);
		}

	}

}
