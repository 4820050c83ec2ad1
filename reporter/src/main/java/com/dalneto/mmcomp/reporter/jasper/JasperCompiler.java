/*
 * Compiles a JasperReports source file and writes the compiled report to an output file, once per
 * processed record. prepare must run first: it checks the mor.Reporter licence and stores the
 * unresolved jrxml and outputFileName parameters. processRecord then resolves both against the
 * current request, looks up the source file, and compiles it straight to the output file the
 * request supplies.
 */
package com.dalneto.mmcomp.reporter.jasper;

import com.dalneto.mmas.LicenceManager;

import java.io.File;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

import org.obsara.cache.CompiledObjectCache;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

/**
 * This process compiles a jrxml and saves it to the drive.
 *  
 */
public class JasperCompiler extends org.obsara.process.Process {

	/**
	 * Static, so every instance of this class shares one cache and its capacity. The capacity
	 * starts at 5 and any instance's prepare can change it.
	 */
	private static CompiledObjectCache cache = new CompiledObjectCache();
	static {
		cache.setCapacity(5);
	}
	private ConfigParameter jrxmlParameter;
	private ConfigParameter outputFileParameter;

	/**
	 * @throws org.obsara.process.ProcessException
	 * @see org.obsara.process.Process#prepare()
	 */
	public void prepare() throws ProcessException {
		// check licence
		if (!LicenceManager.getInstance().isLicenceValid("mor.Reporter", request)) {
			// A missing licence aborts before the parameter fields are assigned, so processRecord
			// must not run after a failed prepare.
			throw new ProcessException(this, "NO_LICENCE_AVAILABLE", new String[] { "mor.Reporter" }, null);
		}

		if (logger.LEVEL1) {
			logger.print("Debugging started");
		}

		try {
			// read cache capacity and set it
			int cacheCapacity = processConfig.getParameter("cache-capacity").intValue(5);
			// Only a value other than the default 5 is applied. A configured 5 therefore leaves in
			// place whatever capacity an earlier prepare set on the shared cache.
			if (cacheCapacity != 5) {
				cache.setCapacity(cacheCapacity);
			}

			// read config parameters
			this.jrxmlParameter = processConfig.getParameter("jrxml");
			this.outputFileParameter = processConfig.getParameter("outputFileName");

		} catch (ConfigParameterException ce) {
			throw new ProcessException(ce);
		}

		if (logger.LEVEL2) {
			logger.print("Jasper parms (before resolving):  \n Report File Name                 : " + jrxmlParameter + " \n Output File Name                 : " + outputFileParameter);
		}
	}

	/**
	 * Take jrxml, compile it and save the compiled report to the output file
	 * 
	 * @see org.obsara.process.Process#processRecord(org.obsara.process.ProcessRecord)
	 */
	public void processRecord(ProcessRecord record) throws ProcessException {

		if (logger.LEVEL2) {
			logger.print("Processing record nr. " + record.getIndex());
		}

		try {
			
			// Resolved for each record against the request, so configured expressions can yield a
			// different file each time. The output name falls back to an empty string; the source
			// name has no fallback.
			String jrxmlFileName = jrxmlParameter.resolve(request).stringValue();
			String outputFileName = outputFileParameter.resolve(request).stringValue("");
		
			// get the output file
			File outputFile = request.getOutputFile(outputFileName,"application/postscript");

			File jrxmlFile = request.getRealFile(jrxmlFileName, "/WEB-INF/MM-INF/jasper-reports");
			
			// log values if needed
			if (logger.LEVEL2) {
				logger.print("Jasper parms (after resolving):  \n Report File Name                 : " + jrxmlFileName + " \n Output File Name                 : " + outputFileName);
			}
			
			// Compiling and writing happen in one call. A JRException from this call is rethrown
			// wrapped in ProcessException, and so is a ConfigParameterException from resolving.
			JasperCompileManager.compileReportToFile(jrxmlFile.getAbsolutePath(), outputFile.getAbsolutePath() );
			
		} catch (JRException e) {
			throw new ProcessException(e);
		} catch (ConfigParameterException e) {
			throw new ProcessException(e);
		}
	}

	/**
	 * @throws org.obsara.process.ProcessException
	 * @see org.obsara.process.Process#finalizeProcess()
	 */
	public void finalizeProcess() throws ProcessException {
	}

}
