/*
 * Sends a file to a server printer, either at once or by collecting the job on the request.
 * prepare reads the configuration parameters into fields once. processRecord then resolves them
 * against the request for each record, maps the printing options to attribute names and builds a
 * PrintJob. Deferred jobs share one PrintJobs list stored on the request and point at an encrypted
 * temp file name. Immediate jobs go through sendToPrinter and the Java Print Service.
 */
package com.dalneto.mmcomp.reporter;

import com.dalneto.mmcomp.reporter.client.PRASerializer;
import com.dalneto.mmcomp.reporter.client.PrintJob;
import com.dalneto.mmcomp.reporter.client.PrintJobs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.SystemContext;
import org.obsara.util.Encryption;
import org.obsara.util.XString;


/**
 * The inherited logger, processConfig and request fields are used by every method here.
 */
public class PrintProcess extends org.obsara.process.Process {
	// Process Parms
	private ConfigParameter inputTypeParam;
	private ConfigParameter inputFileNameParam;
	private ConfigParameter printToParam;
	private ConfigParameter printerIdParam;	
	private ConfigParameter providerClassNameParam;	
	// PRA params
	private ConfigParameter copiesParam;
	private ConfigParameter jobNameParam;
	private ConfigParameter requestingUserNameParam;
	private ConfigParameter sidesParam;
	private ConfigParameter mediaSizeNameParam;
	private ConfigParameter orientationParam;
	private ConfigParameter pageRangesParam;
	private ConfigParameter sheetCollateParam;
	private ConfigParameter chromaticityParam;
	private ConfigParameter providerClassParamParam;
	
	/**
	 * True when any of the four input parameters carries an MScript, so its value may change on
	 * resolve; processRecord logs the resolved inputs only then.
	 */
	boolean hasScriptInputs;
	/**
	 * The same flag for the PRA parameters; it gates the after-resolve PRA log in processRecord.
	 */
	boolean hasScriptPraParams;
	
    public PrintProcess() {
        super();
    }

    /**
     * Must run before processRecord, which reads every field set here. A ConfigParameterException
     * from any lookup is wrapped in a ProcessException, so a misconfigured step fails before any
     * record is handled.
     */
    public void prepare() throws ProcessException {
        if (logger.LEVEL1) {
            logger.print("Debugging started");
        }
		
		try {
			inputTypeParam = processConfig.getParameter("inputType");
			inputFileNameParam =  processConfig.getParameter("inputFileName");
			printToParam = processConfig.getParameter("printTo");
			printerIdParam = processConfig.getParameter("printerId");
			providerClassNameParam = processConfig.getParameter("ProviderClassName");
			
			if (logger.LEVEL2) {
	            logger.print("PrintProcess parms (before resolve):  "
	            		+ "\n Input Type               : " + inputTypeParam
	            		+ " \n Input File Name          : " + inputFileNameParam
	            		+ " \n Print To                 : " + printToParam
	            		+ " \n Printer Id               : " + printerIdParam
	            		+ " \n PRAS Provider Class Name : " + providerClassNameParam);
			}
			
			hasScriptInputs = 
				inputTypeParam.hasMScript()
				|| inputFileNameParam.hasMScript()
				|| printToParam.hasMScript()
				|| printerIdParam.hasMScript();
			
			copiesParam = processConfig.getParameter("Copies");
			jobNameParam = processConfig.getParameter("JobName");
			requestingUserNameParam = processConfig.getParameter("RequestingUserName");
			sidesParam = processConfig.getParameter("Sides");
			mediaSizeNameParam = processConfig.getParameter("MediaSizeName");
			orientationParam = processConfig.getParameter("OrientationRequested");
			pageRangesParam = processConfig.getParameter("PageRanges");
			sheetCollateParam = processConfig.getParameter("SheetCollate");
			chromaticityParam = processConfig.getParameter("Chromaticity");
			providerClassParamParam = processConfig.getParameter("ProviderClassParam");
			
			if (logger.LEVEL2) {
	            logger.print("PRA Properties (before resolve):  "
	            		+ "\n Copies               : " + copiesParam
	            		+ " \n Job Name             : " + jobNameParam
	            		+ " \n Requesting User Name : " + requestingUserNameParam
	            		+ " \n Sides                : " + sidesParam
	            		+ " \n Media Size Name      : " + mediaSizeNameParam
	            		+ " \n Orientation          : " + orientationParam
	            		+ " \n Page Ranges          : " + pageRangesParam
	            		+ " \n Sheet Collate        : " + sheetCollateParam
	            		+ " \n Chromaticity         : " + chromaticityParam
	            		+ " \n Provider Class Param : " + providerClassParamParam);
			}
			
			hasScriptPraParams = 
				copiesParam.hasMScript()
				|| jobNameParam.hasMScript()
				|| requestingUserNameParam.hasMScript()
				|| sidesParam.hasMScript()
				|| orientationParam.hasMScript()
				|| pageRangesParam.hasMScript()
				|| chromaticityParam.hasMScript()
				|| sheetCollateParam.hasMScript();
			
		} catch(ConfigParameterException cpe) {
			throw new ProcessException(cpe);
		}
    }

    /**
     * Resolves every parameter against the current request for each record, so MScript values can
     * differ between records, then either queues or prints one job.
     */
    public void processRecord(ProcessRecord record) throws ProcessException {

		String inputType;
		String inputFileName;
		String printTo;
		String printerId;
		
		String copies;
		String jobName;
		String requestingUserName;
		String sides;
		String mediaSizeName;
		String orientation;
		String pageRanges;
		String sheetCollate;
		String chromaticity;
		
		// Inputs use stringValue() while the PRA values below use stringValue(null); each mapping
		// block leaves a null value untouched, so it reaches the serializer as null.
		try {
			// inputs
			inputType = inputTypeParam.resolve(request).stringValue();
			inputFileName = inputFileNameParam.resolve(request).stringValue();
			printTo = printToParam.resolve(request).stringValue();
			printerId = printerIdParam.resolve(request).stringValue();
			
	        if (logger.LEVEL2 && hasScriptInputs) {
	            logger.print("PrintProcess parms (after resolve):  "
	            		+ "\n Input Type           : " + inputType
	            		+ " \n Input File Name      : " + inputFileName
	            		+ " \n Print To             : " + printTo
	            		+ " \n Printer Id           : " + printerId);
	        }
	        
	        // parameters
			copies = copiesParam.resolve(request).stringValue(null);
			jobName = jobNameParam.resolve(request).stringValue(null);
			requestingUserName = requestingUserNameParam.resolve(request).stringValue(null);
			sides = sidesParam.resolve(request).stringValue(null);
			mediaSizeName = mediaSizeNameParam.resolve(request).stringValue(null);
			orientation = orientationParam.resolve(request).stringValue(null);
			pageRanges = pageRangesParam.resolve(request).stringValue(null);
			sheetCollate = sheetCollateParam.resolve(request).stringValue(null);
			chromaticity = chromaticityParam.resolve(request).stringValue(null);
			
			// Only the first character counts: 2 gives TWO_SIDED_LONG_EDGE, 3 gives
			// TWO_SIDED_SHORT_EDGE, and any other non-null value, such as 1, gives ONE_SIDED.
			if(sides != null) {
				if(sides.startsWith("2")) {
					sides = "TWO_SIDED_LONG_EDGE";
				} else if(sides.startsWith("3")) {
					sides = "TWO_SIDED_SHORT_EDGE";
				} else {
					sides = "ONE_SIDED";
				}
			}
			
			// First character 1 gives LANDSCAPE, 3 REVERSE_LANDSCAPE and 4 REVERSE_PORTRAIT; every
			// other value, including 2, gives PORTRAIT.
			if(orientation != null) {
				if(orientation.startsWith("1")) {
					orientation = "LANDSCAPE";
				} else 	if(orientation.startsWith("3")) {
					orientation = "REVERSE_LANDSCAPE";
				} else 	if(orientation.startsWith("4")) {
					orientation = "REVERSE_PORTRAIT";
				} else {
					orientation = "PORTRAIT";
				}
			}
			
			// Only the text false, in any case, gives UNCOLLATED; any other text gives COLLATED.
			if(sheetCollate != null) {
				if(sheetCollate.equalsIgnoreCase("false")) {
					sheetCollate = "UNCOLLATED";
				} else {
					sheetCollate = "COLLATED";
				}
			}
			
			if(chromaticity != null) {
				if(chromaticity.startsWith("1")) {
					chromaticity = "COLOR";
				} else {
					chromaticity = "MONOCHROME";
				}
			}
			
			if(logger.LEVEL2&& hasScriptPraParams) {
				logger.print("PRA Properties (after resolve):  "
						+ "\n Copies               : " + copies
						+ " \n Job Name             : " + jobName
						+ " \n Requesting User Name : " + requestingUserName
						+ " \n Sides                : " + sides
						+ " \n Media Size Name      : " + mediaSizeName
						+ " \n Orientation          : " + orientation
						+ " \n Page Ranges          : " + pageRanges
						+ " \n Sheet Collate        : " + sheetCollate
						+ " \n Chromaticity         : " + chromaticity);
			}
			
			// PRA Provider params
			PRASerializer pra = new PRASerializer(request.getLanguage());
			
			// Each option goes in under its attribute name; the serializer's text becomes the
			// job's PRA string below.
			pra.add("Copies", copies);
			pra.add("JobName", jobName);
			pra.add("RequestingUserName", requestingUserName);
			pra.add("Sides", sides);
			pra.add("MediaSizeName", mediaSizeName);
			pra.add("OrientationRequested", orientation);
			pra.add("PageRanges", pageRanges);
			pra.add("SheetCollate", sheetCollate);
			pra.add("Chromaticity", chromaticity);
			
			PrintJob printJob = new PrintJob();
			printJob.setLanguage(request.getLanguage());

			// get the printer ID
			int printerIdInt = -1;
			// The part XString.before returns for '.' must parse as an int; for example -1 makes
			// sendToPrinter use the default printer. Any exception here is reported as
			// INVALID_PRINTER_ID with the raw value.
			try{
				printerIdInt = Integer.parseInt(XString.before(printerId, '.'));
			}catch(Exception e){						
				throw new ProcessException(this, "INVALID_PRINTER_ID", new String[]{printerId}, null);			
			}
			printJob.setPrinterId(printerIdInt);
				
			printJob.setPraString(pra.toString());
		
			// A printTo starting with 2 defers printing by adding the job to the request's list;
			// every other value prints right away.
			if(printTo.startsWith("2")) {
				// Collect jobs in the request
				
				// Retrieve existing jobs from request
				PrintJobs jobs = (PrintJobs)request.getAttribute("mor.reporter.print.jobs");
				// The first record that needs the list creates and stores it, so later records in
				// the same request append to the same PrintJobs.
				if (jobs == null) {
					jobs = new PrintJobs();
					request.setAttribute("mor.reporter.print.jobs", jobs);
				}
				
				File output = null;
				
				// Types 2 and 3 are copied unchanged and type 1 is converted from PDF to
				// PostScript, each into a new temp file.
				if(inputType.startsWith("2") || inputType.startsWith("3")) {
					// copy the input file to a temporary file
					output = resolveInputFile(inputFileName, record);
					output = copyToTempFile(output);
				} else if(inputType.startsWith("1")) {
					// convert to Postscript
					File input = resolveInputFile(inputFileName, record);
					output = SystemContext.getTempFileManager().getTempFile(600);
					Utils.convertPDFtoPostScript(request, input, output);
				}
				
				// Only the temp file's name is stored, encrypted; TemporaryFileStreamService
				// decrypts its id parameter with the same four numbers, so they must stay in step.
				printJob.setFileName(Encryption.encrypt(output.getName(), 9, 132, 12, 9872));
				jobs.addJob(printJob);
				
			} else {
				// Print now
				if(inputType.startsWith("2")) {
					// use the input directly
					printJob.setFileName(this.resolveInputFile(inputFileName, record).getAbsolutePath());
				} else if(inputType.startsWith("1")) {
					// Type 1 prints the converted PostScript temp file; types 2 and 3 print the
					// resolved input file's absolute path.
					File input = resolveInputFile(inputFileName, record);
					File output = SystemContext.getTempFileManager().getTempFile(600);
					Utils.convertPDFtoPostScript(request, input, output);
					printJob.setFileName(output.getAbsolutePath());
				} else if(inputType.startsWith("3")) {
					printJob.setFileName(this.resolveInputFile(inputFileName, record).getAbsolutePath());
				}
				
				// Send the Job to the Printer
				this.sendToPrinter(record, printJob);
			}
			
		} catch(ConfigParameterException cpe) {
			throw new ProcessException(cpe);
		} catch(ProcessException pe) {
			// A ProcessException such as INVALID_PRINTER_ID or INPUT_FILE_MISSING passes through
			// as is; configuration and file failures are wrapped.
			throw pe;	
		} catch (FileNotFoundException e) {
			throw new ProcessException(e);
		} catch (IOException e) {
			throw new ProcessException(e);
		}
		

		
    }

    public void finalizeProcess() throws ProcessException {
  }

	/**
	 * v:name reads a File object from the request's variable pool, f:name reads one from the
	 * process record, and any other text is resolved as a path in the web application; for example
	 * v:report looks up report. A file that does not exist raises INPUT_FILE_MISSING naming the
	 * original reference.
	 */
	private File resolveInputFile(String inputFileName, ProcessRecord record) throws ProcessException {
		// try to handle as variable pool object
		File file;
		if(inputFileName.startsWith("v:")) {
			file = (File)request.getVPool().getObject(inputFileName.substring(2));
		} else if(inputFileName.startsWith("f:")) {
			// assume it is an object in process record
			file = (File)record.getObject(inputFileName.substring(2));
		} else {
			// assume its a file in the web-app path.
			file = request.getRealFile(inputFileName);
		}
		
		// check if file exists
		if (!file.exists()) {
			throw new ProcessException(this, "INPUT_FILE_MISSING", new String[] { inputFileName }, null);
		}
		return file;
	} 
	
	/**
	 * Copies the file byte for byte, in 1024-byte chunks, into a new temp file and returns the
	 * copy; the source is left in place.
	 */
	private File copyToTempFile(File file) throws FileNotFoundException, IOException {
		File temp = SystemContext.getTempFileManager().getTempFile(600);
		FileOutputStream fos = new FileOutputStream(temp);
		FileInputStream fis = new FileInputStream(file);
		byte buffer[] = new byte[1024];
		int nread;
		while ((nread = fis.read(buffer)) > 0) {
			fos.write(buffer, 0, nread);
		}
		fis.close();
		fos.close();
		
		return temp;
	}

	/**
	 * Resolves the job's stored file name again through resolveInputFile, then streams that file
	 * to a printer with the AUTOSENSE flavor.
	 */
	private void sendToPrinter(ProcessRecord record, PrintJob job) throws ProcessException {

		// create input stream
		File file = this.resolveInputFile(job.getFileName(), record);
		DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		
		try {
			PrintService printer;
			// find the printer
			if(job.getPrinterId()==-1) {
				printer = PrintServiceLookup.lookupDefaultPrintService();
			} else {
				printer = PrintServiceLookup.lookupPrintServices(flavor, null)[job.getPrinterId()];
			}
			
			// print the document
			FileInputStream fis = new FileInputStream(file);
			DocPrintJob docJob = printer.createPrintJob();
			HashDocAttributeSet docAttSet = new HashDocAttributeSet();
			
			// The document carries an empty doc attribute set; the job's own attribute set goes to
			// the print call as the request attributes.
			Doc doc = new SimpleDoc(fis, flavor, docAttSet);
		    docJob.print(doc, job.getAttributeSet());
			
		} catch(Exception e) {
			throw new ProcessException(e); 
		}
	}


}
