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
 * Zip the given file
 */
public class Zip implements MScriptFunction {
	public Object execute(Expression[] arguments, MScriptFunctionContext context) throws MScriptFunctionException {
		ObsaRaRequest request = context.getRequest();
		Logger logger = context.getLogger();

		if (arguments.length < 2) {
			throw new MScriptFunctionException("Less parameters than expected");
		}

		File sourceFile = null;
		File zipFile = null;
		try {
			MMSymbolResolver symbolResolver = context.getSymbolResolver();
			String sourceName = arguments[0].eval(symbolResolver);
			String targetName = arguments[1].eval(symbolResolver);

			sourceFile = request.getRealFile(sourceName);
			zipFile = request.getOutputFile(targetName, "application/zip");

			boolean withinParent = true;
			if (arguments.length > 2) {
				try {
					withinParent = arguments[2].evalBool(symbolResolver);
				} catch (Exception ex) {
					// keep the default when the flag cannot be evaluated
				}
			}

			if (logger.LEVEL3) {
				logger.print("Source File : " + request.getRelativePath(sourceFile));
				logger.print("Target File : " + request.getRelativePath(zipFile));
			}

			if (!sourceFile.exists()) {
				throw new MScriptFunctionException(
					"FML_ERROR_FILE_NOT_FOUND",
					new String[] { request.getRelativePath(sourceFile)},
					null);
			}

			try {
				zipFile.getParentFile().mkdirs();
				Filer.zipFile(sourceFile, zipFile, withinParent);
			} catch (Exception e) {
				e.printStackTrace();
				throw new MScriptFunctionException(
					"FML_ERROR_UNABLE_TO_ZIP",
					new String[] {request.getRelativePath(sourceFile), request.getRelativePath(zipFile)},
					e);
			}

			if (logger.LEVEL1) {
				logger.print(
					"The "
						+ describe(sourceFile)
						+ " '"
						+ request.getRelativePath(sourceFile)
						+ "' has successfully zipped to '"
						+ request.getRelativePath(zipFile)
						+ "'");
			}

			return "\u0005\u0004\u0004\u0005";
		} catch (MScriptFunctionException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MScriptFunctionException(
				"FML_ERROR_UNABLE_TO_ZIP",
				new String[] {request.getRelativePath(sourceFile), request.getRelativePath(zipFile)},
				null);
		}
	}

	private String describe(File file) {
		if (file.isDirectory()) {
			return "Folder ";
		} else {
			return "File";
		}
	}
}
