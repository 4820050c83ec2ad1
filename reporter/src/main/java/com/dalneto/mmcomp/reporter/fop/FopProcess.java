/*
 * Renders one PDF file per process record with FOP. prepare checks the licence, initialises the
 * FOP configuration, maps the process log level onto a console logger given to FOP, and reads four
 * config parameters into fields. processRecord resolves those parameters for the record and builds
 * a root XML document from the listed fields. renderRecord then turns the template plus that XML
 * into FO text and writes the PDF. prepare has to run before processRecord, because the parameter
 * fields and consoleLogger are only set there.
 */
package com.dalneto.mmcomp.reporter.fop;

import com.dalneto.mmas.LicenceManager;
import com.dalneto.mmcomp.reporter.ReporterException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.FileUtils;
import org.obsara.util.StringParser;
import org.obsara.util.XString;
import org.xml.sax.InputSource;

public class FopProcess extends org.obsara.process.Process {
	/**
	 * Parameter handles read once in prepare and resolved again for every record, so values
	 * carrying a script can differ from record to record.
	 */
	private ConfigParameter 
		templateTypeParam, templateFileParam, fieldsParameter,
		outputFileNameParam, xmlContentParam;
	/**
	 * True when any of the four parameters holds a script; it only decides whether the resolved
	 * values are logged a second time.
	 */
	private boolean hasScript;
	private Logger consoleLogger;
    /* (non-Javadoc)
     * @see org.obsara.process.Process#prepare()
     */
    public void prepare() throws ProcessException {
    	try {
    		// Without a valid reporter licence the process stops before any FOP setup; the
    		// ReporterException is rewrapped as a ProcessException at the end of prepare.
    		if(!LicenceManager.getInstance().isLicenceValid("mor.Reporter", request)){
    			throw new ReporterException("NO_LICENCE_AVAILABLE", 
    					new String[] { "mor.Reporter" }, null);
    		}
	    	FopConfig.initializeFopConfig();
			int logLevel;
			// The ConsoleLogger levels run in the opposite direction: the most verbose ObsaRa
			// level (LEVEL3) maps to LEVEL_INFO, and no logging maps to LEVEL_FATAL.
			if (logger.LEVEL3){
				logLevel = ConsoleLogger.LEVEL_INFO;
			}
			else if (logger.LEVEL2){
				logLevel = ConsoleLogger.LEVEL_WARN;
			}
			else if (logger.LEVEL1){
				logLevel = ConsoleLogger.LEVEL_ERROR;
			}
			else{
				logLevel = ConsoleLogger.LEVEL_FATAL;
			}
	    	consoleLogger = new ConsoleLogger(logLevel);
	    	// The screen logger is set through a static MessageHandler method, so the level chosen
	    	// here applies to FOP messages globally until another caller sets its own.
	    	MessageHandler.setScreenLogger(consoleLogger);
			try {
				templateTypeParam = processConfig.getParameter("templateType");
				templateFileParam = processConfig.getParameter("templateFile");
				outputFileNameParam = processConfig.getParameter("outputFileName");
				xmlContentParam = processConfig.getParameter("xmlContent");
			} 
			catch (ConfigParameterException e1) {
				throw new ProcessException(e1);
			}
			if(logger.LEVEL2){
				logger.print("Fo parms (before resolve): " + 
						" \n Template Type    : " + templateTypeParam + 
						" \n Template File    : " + templateFileParam + 
						" \n Output File Name : " + outputFileNameParam + 
						" \n XML Content      : " + xmlContentParam);
			}
			hasScript = 
				templateTypeParam.hasMScript() || 
				templateFileParam.hasMScript() ||
				outputFileNameParam.hasMScript() || 
				xmlContentParam.hasMScript();
    	}
    	catch(ReporterException e){
    		throw new ProcessException(e);
    	}
    }
	/* (non-Javadoc)
	 * @see org.obsara.process.Process#processRecord(org.obsara.process.ProcessRecord)
	 */
	public void processRecord(ProcessRecord record) throws ProcessException {
		try {
			if(logger.LEVEL2)
				logger.print("Processing record nr. " + record.getIndex());
			String templateType = templateTypeParam.resolve(request).stringValue();
			String templateFile = templateFileParam.resolve(request).stringValue();
			// Output file name may resolve to null; xml content defaults to empty because buildXml
			// calls equals on its field list and would fail on null.
			String outputFileName = outputFileNameParam.resolve(request).stringValue(null);
			String xmlContent = xmlContentParam.resolve(request).stringValue("");
			if (logger.LEVEL2 && hasScript){
				logger.print("Fo parms (after resolve): " + 
						" \n Template Type    : " + templateType + 
						" \n Template File    : " + templateFile + 
						" \n Output File Name : " + outputFileName + 
						" \n XML Content      : " + xmlContent);
			}
			String xml = buildXml(record, xmlContent);
			if(logger.LEVEL2){
				logger.print("Prepared xml content : \n" + xml);
			}
			renderRecord(record, templateType, templateFile, xml, outputFileName);
		} 
		catch (Exception e) {
			// Any failure, whether parameter resolution, transformation, FOP rendering or file
			// I/O, reaches the caller as a ProcessException wrapping the cause.
			throw new ProcessException(e);
		}
	}
	/* (non-Javadoc)
	 * @see org.obsara.process.Process#finalizeProcess()
	 */
	public void finalizeProcess() throws ProcessException {
	}
	
	private void writeFile(String content, File file) throws Exception{
		@SuppressWarnings("resource")
		OutputStreamWriter w = 
			new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		w.write(content);
		w.flush();
		w.close();
	}
	private void renderRecord(ProcessRecord record, 
			String templateType, String templateFile, String xml, String outputFileName) throws Exception{
			// The field XML is replaced here by the FO text FOP will parse; for a template type
			// other than XSL-Fo the field XML is not used and the template file itself is the FO.
			xml = loadTemplate(templateFile, xml, templateType);
			// The MIME type is passed as PDF, matching Driver.RENDER_PDF used by renderToFile.
			File outFile = request.getOutputFile(outputFileName, "application/pdf");
			StringReader source = new StringReader(xml);
			renderToFile(new InputSource(source), outFile, consoleLogger); 
	}
	/**
	 * Returns the record object's own XML only when it is an ADOMNode; a missing key or any other
	 * type gives null, which makes buildXml fall back to a symbol lookup.
	 */
	private String nodeXml(String key, ProcessRecord record){
		Object o = record.getObject(key);
		if(o != null && o instanceof ADOMNode){
			return ((ADOMNode) o).toXml();
		}
		return null;
	}
	/**
	 * Each comma-separated item is a plain key, which tries the record's node XML first, or
	 * mode:key, where only a mode containing 'f' tries the node and any other mode goes straight
	 * to the symbol resolver. For example, "f:order, total" appends order's node XML unescaped,
	 * then <total>value</total>. An empty list yields <root></root>.
	 */
	private String buildXml(ProcessRecord record, String fieldNames) throws Exception {
		StringBuffer xml = new StringBuffer();
		xml.append("<root>");
		if(!fieldNames.equals("")){
			StringParser parser = new StringParser(fieldNames, ',');
			while (!parser.eos()){
				String f = parser.nextItem().trim();
				String xmlStr = null;
				int colonPos = f.indexOf(':');
				if(colonPos > -1){
					String mode = f.substring(0, colonPos);
					f = f.substring(colonPos + 1);
					if(mode.indexOf('f') > -1){
						xmlStr = nodeXml(f, record);
					}					
				}
				else{
					xmlStr = nodeXml(f, record);
				}
				if (xmlStr != null){
					if(logger.LEVEL3){	
						logger.print("XML Field (" + f + ") Value : " + xmlStr);
					}
					xml.append(xmlStr);
				}
				else{
					// A symbol the resolver returns as null is written as the text "null" by
					// String.valueOf.
					String v = request.getSymbolResolver().getValue(f);
					String name = escapeXml(f);
					xml.append("<" + name + ">");
					xml.append(escapeXml(String.valueOf(v)));
					xml.append("</" + name + ">");
					if(logger.LEVEL3){	
						logger.print("Symbol : " + f + ", Value : " + v);
					}
				}
			}			
		}
		xml.append("</root>");
		return xml.toString();
	}	
	/**
	 * Replaces the five XML special characters with entities and passes every other character
	 * through; for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * The template file value is split around an "encoding=" marker into a file path and a
	 * charset. An XSL-Fo type, compared case-insensitively, compiles the file through the shared
	 * cache and applies it to the field XML. Any other type reads the file line by line, ending
	 * every line with \n and using the platform default charset when no charset was given.
	 */
	private String loadTemplate(String templateFile, String xml, String templateType) throws Exception{
		String encoding = XString.after(templateFile, "encoding=", "");
		templateFile = XString.before(templateFile, "encoding=", templateFile);
		File templateF = FileUtils.getPageFile(request, templateFile, null);
		String template = "";
		if(templateType.equalsIgnoreCase("XSL-Fo")){
			// The transformer needs a well-formed source document, so an empty string is replaced
			// by an empty root element.
			if(xml.length() == 0){
				xml = "<root/>";
			}
			XslFoTransformer transformer = XslFoTransformerCache.getInstance().getTransformer(templateF);
			// On a transformation error, transform returns the stack trace wrapped in PRE tags
			// instead of throwing, and that text is what FOP then receives.
			template = transformer.transform(xml);
		}
		else{
			FileInputStream in = new FileInputStream(templateF);
			InputStreamReader inReader;
			// no encoding given: use the platform default
			if(encoding == null || encoding.length() == 0){
				inReader = new InputStreamReader(in);	
			}
			else{			
				inReader = new InputStreamReader(in, encoding);
			}
			BufferedReader br = new BufferedReader(inReader);
			StringWriter sw = new StringWriter();
			String line = null;
			try {		
				while((line=br.readLine()) != null){
					sw.write(line);
					sw.write("\n");
				}
			} 
			finally {
				br.close();
				sw.close();
			}
			template = sw.toString();
		}
		return template;
	}
	/**
	 * The whole PDF is rendered into memory before the output file is opened, so a FOP failure
	 * here creates no file.
	 */
	protected void renderToFile(InputSource foSrc, File outFile, Logger log) throws Exception {
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    Driver driver = new Driver(foSrc, outStream);
	    driver.setLogger(log);
	    driver.setRenderer(Driver.RENDER_PDF);
	    driver.run();
	    byte[] pdfFile = outStream.toByteArray();
	    FileOutputStream fos = new FileOutputStream(outFile);
	    fos.write(pdfFile);
	    fos.close(); 
	}	
}
