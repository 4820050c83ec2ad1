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
 * Unzip a zip file to the local file system
 */
public class UnZip implements MScriptFunction {
	public Object execute(Expression[] arguments, MScriptFunctionContext context) throws MScriptFunctionException {
		ObsaRaRequest request = context.getRequest();
		Logger logger = context.getLogger();

		if (arguments.length < 2) {
			throw new MScriptFunctionException("Less parameters than expected");
		}

		File zipFile = null;
		File outputFolder = null;
		try {
			MMSymbolResolver symbolResolver = context.getSymbolResolver();
			String zipName = arguments[0].eval(symbolResolver);
			String outFolder = arguments[1].eval(symbolResolver);

			zipFile = request.getRealFile(zipName);
			outputFolder = request.getOutputFile(outFolder, "");

			if (logger.LEVEL3) {
				logger.print("Zip File   : " + request.getRelativePath(zipFile));
				logger.print("Output Dir : " + request.getRelativePath(outputFolder));
			}

			if (!zipFile.exists()) {
				throw new MScriptFunctionException(
					"FML_ERROR_FILE_NOT_FOUND",
					new String[] { request.getRelativePath(zipFile)},
					null);
			}

			try {
				Filer.unzipFile(zipFile, outputFolder);
			} catch (Exception e) {
				throw new MScriptFunctionException(
					"FML_ERROR_UNABLE_TO_UNZIP",
					new String[] {request.getRelativePath(zipFile), request.getRelativePath(outputFolder)},
					e);
			}

			if (logger.LEVEL1) {
				logger.print(
					"The "
						+ describe(zipFile)
						+ " '"
						+ request.getRelativePath(zipFile)
						+ "' has successfully unzipped to '"
						+ request.getRelativePath(outputFolder)
						+ "'");
			}

			return "\u0005\u0004\u0004\u0005";
		} catch (MScriptFunctionException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MScriptFunctionException(
				"FML_ERROR_UNABLE_TO_UNZIP",
				new String[] {request.getRelativePath(zipFile), request.getRelativePath(outputFolder)},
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
