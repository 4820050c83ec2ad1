/*
 * Streams an FO or XSL template to the client as a PDF, or sends it to a printer, driven by the
 * request parameters foFile, foAlternate, foInType, foOutType, foPrinterID and foFields. doService
 * resolves those parameters, normalises the types and builds field XML for XSL input. It then
 * calls processFo, which loads the FO text through loadFo and passes it to renderPdf or printFo.
 * Failures become a FOP_PROCESS_ERROR message shown on the default error page; after a success, a
 * nextpage parameter is generated.
 */
package com.dalneto.mmcomp.reporter.fop;

import com.dalneto.mmcomp.reporter.ReporterException;

import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.print.PrintService;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.page.PageGenerationException;
import org.obsara.page.PageInfo;
import org.obsara.page.PageManager;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.StringParser;
import org.xml.sax.InputSource;

public class FopService implements ActionService {
	public FopService(){
	}
	/**
	 * Created on the first request and reused afterwards; renderPdf and printFo give this logger
	 * to FOP, not the logger passed to them.
	 */
	Logger consoleLogger = null;
	public void doService(ActionServiceContext context)	throws ServiceException, IOException {
    	FopConfig.initializeFopConfig();
    	ObsaRaRequest request = context.getRequest();
    	if(consoleLogger == null) {
    		consoleLogger = new ConsoleLogger(ConsoleLogger.LEVEL_WARN);
    		MessageHandler.setScreenLogger(consoleLogger);
    	}
		String fopFile = null;
		String fopAlternate = null;
		String fopInType = null;
		String fopOutType = null;
		String fopPrinterID = null;
		String fopFields = null;
        org.obsara.log.Logger logger = context.logger;
		if (logger.LEVEL1) {
			logger.print("\n \n DEBUGGING STARTED...\n ");
		}
		try {
			fopFile = request.getParameter("foFile", "");
			fopAlternate = request.getParameter("foAlternate", "");
			fopInType = request.getParameter("foInType", "");
			fopOutType = request.getParameter("foOutType", "");
			fopPrinterID = request.getParameter("foPrinterID", "");
			fopFields = request.getParameter("foFields", "");
			if(logger.LEVEL1){
				logger.print("FO parms (before resolve): " + 
						" \n FO file           : " + fopFile + 
						" \n FO alternate file : " + fopAlternate + 
						" \n FO input type     : " + fopInType + 
						" \n FO output type    : " + fopOutType + 
						" \n FO printer ID     : " + fopPrinterID + 
						" \n FO fields         : " + fopFields);
			}
			String in = request.resolve(fopInType);
			String out = request.resolve(fopOutType);
			String prnId = request.resolve(fopPrinterID);
			String fFile = request.resolve(fopFile);
			String fAlter = request.resolve(fopAlternate);
			String fld = request.resolve(fopFields);
			in = in == null ? "fo" : in; 
			out = out == null ? "pdf" : out; 
			// Lower-casing lets "PDF" or "XSL" match; any value other than fo/xsl or pdf/print is
			// then forced to fo and pdf.
			String inType = in.toLowerCase();
			String outType = out.toLowerCase();
			if((inType.equals("fo") || inType.equals("xsl")) == false){
				inType = "fo";
			}
			if((outType.equals("pdf") || outType.equals("print")) == false){
				outType = "pdf";
			}
			// -1 means no explicit printer. It stays -1 for pdf output and when the ID is missing
			// or not an integer; for example "2" gives 2, while "abc" or null makes parseInt throw
			// and yields -1.
			int printerId = -1;
			if(outType.equals("print")){
				try{
					printerId = Integer.parseInt(prnId);
				}
				catch(Exception e){
					printerId = -1;
				}
			}
			if(logger.LEVEL1){
				logger.print("FO parms (after resolve): " + 
						" \n FO file           : " + fFile + 
						" \n FO alternate file : " + fAlter + 
						" \n FO input type     : " + inType + 
						" \n FO output type    : " + outType + 
						" \n FO printer ID     : " + prnId + 
						" \n FO fields         : " + fld);
			}
			boolean pdf = outType.equals("pdf");
			// Only xsl input builds field XML; for fo input fields stays null, which makes loadFo
			// read the FO file directly.
			boolean template = inType.equals("xsl");
			StringBuffer fields = null;
			if(template){
				fields = buildFields(request, logger, fld);
			}
			if(pdf){
				processFo(request, logger, fFile, fAlter, fields, false, printerId);
			}
			else{
				processFo(request, logger, fFile, fAlter, fields, true, printerId);
			}
			
			//Generate next page if exists
			String nextpage = request.getParameter("nextpage", "");
			// Reached only after a successful render, because any exception jumps to the catch
			// below.
			if (nextpage.length() != 0)
				request.generatePage(nextpage);

		} 
		catch (Exception e) {
			// Every failure, including the ServiceException from processFo, ends as a user message
			// plus the default error page; only a failure to build that page escapes.
			request.createMessage("mor_fop.FopServlet", "FOP_PROCESS_ERROR", new String[] { e.getMessage() }, e);
			try {
				request.generateDefaultErrorPage();
			} 
			catch (PageGenerationException e1) {
				throw new ServiceException(e1);
			}
		}
	}
	private void processFo(ObsaRaRequest request, org.obsara.log.Logger logger, 
			String fFile, String fAlter, StringBuffer fields, boolean print, int printerId) throws Exception {
		try {
			String fo = loadFo(request, logger, fFile, fAlter, fields);
			StringReader src = new StringReader(fo);
			InputSource is = new InputSource(src);
			if(print){
				printFo(is, printerId, logger);	
			}
			else{
				renderPdf(is, request, logger);
			}
		}
		catch (Exception e) { 			
			if (logger.LEVEL1) 
				e.printStackTrace();
			// A FOP exception may carry no message, so a fixed text keeps the ServiceException
			// message non-null.
			String msg = e.getMessage();
			if (msg == null) 
				msg = "Error occured when processing FO!";
            throw new ServiceException(msg, null, e); 
		}		
	}
	/**
	 * Each comma-separated name becomes <name>escaped value</name> inside a root element. The
	 * value of request.resolve(f) is discarded, so the element name and the symbol lookup both use
	 * f as written. For example, "a, b" gives <root><a>1</a><b>null</b></root> when the resolver
	 * knows only a.
	 */
	private StringBuffer buildFields(ObsaRaRequest request, org.obsara.log.Logger logger, String fieldNames) throws Exception {
		StringBuffer fields = new StringBuffer();
		fields.append("<root>");
		if(!fieldNames.equals("")){
			StringParser parser = new StringParser(fieldNames, ',');
			while (!parser.eos()){
				String f = parser.nextItem().trim();
				request.resolve(f);
				String v = request.getSymbolResolver().getValue(f);
				String name = escapeXml(f);
				fields.append("<" + name + ">");
				fields.append(escapeXml(String.valueOf(v)));
				fields.append("</" + name + ">");
				if(logger.LEVEL1){	
					logger.print("Field (" + f + ") Value : " + v);
				}
			}			
		}
		fields.append("</root>");
		return fields;
	}
	/**
	 * Same five-entity escaping as in FopProcess.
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
	private String loadFo(ObsaRaRequest request, org.obsara.log.Logger logger, 
			String fFile, String fAlter, StringBuffer fields) throws Exception{
		// A null PageInfo for the file and its alternate is reported as TEMPLATE_NOT_FOUND with
		// the requested file name.
		PageInfo pageFile = PageManager.getPageInfo(request, fFile, fAlter);
		if (pageFile == null){
			throw new ReporterException("TEMPLATE_NOT_FOUND", 
					new String[] {fFile}, null);
		}
		Reader reader = null;
		File foFile = pageFile.getPageFile();
		// Without field XML the file is read as FO text in the platform default charset; otherwise
		// the file is an XSLT stylesheet, compiled through the shared cache and applied to the
		// fields.
		if(fields == null || fields.length() <= 0){
			reader = new FileReader(foFile);
		}
		else{
			XslFoTransformer transformer = 
				XslFoTransformerCache.getInstance().getTransformer(foFile);
			String fo = transformer.transform(fields.toString()); 
			reader = new StringReader(fo);
		}
		BufferedReader br = new BufferedReader(reader);
		StringWriter sw = new StringWriter();
		String line = null;
		try {		
			// Every line, the last included, is ended with \n.
			while((line=br.readLine()) != null){
				sw.write(line);
				sw.write("\n");
			}
		} 
		finally {
			br.close();
			sw.close();
		}
		return sw.toString();
	}
	protected void renderPdf(InputSource foSrc, ObsaRaRequest request, org.obsara.log.Logger logger) throws ServletException {
		try{
			HttpServletResponse servletResponse = request.getResponse();
			// The headers are set before any body bytes are written, because they cannot change
			// once the response is committed.
			servletResponse.setHeader("Cache-Control", "max-age=3600, must-revalidate, post-check=0, pre-check=0"); 
			servletResponse.setHeader("Pragma", "no-cache");
			servletResponse.setDateHeader("Expires", 0);
			servletResponse.setContentType("application/pdf");			
		    // Rendering fully into memory gives the exact Content-Length and means a FOP failure
		    // happens before anything reaches the response.
		    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		    Driver driver = new Driver(foSrc, outStream);
		    driver.setLogger(consoleLogger);
		    driver.setRenderer(Driver.RENDER_PDF);
		    driver.run();
		    byte[] pdfFile = outStream.toByteArray();
			servletResponse.setContentLength(pdfFile.length);
			ServletOutputStream out = servletResponse.getOutputStream();
			out.write(pdfFile);
			out.flush();
			out.close();
			// Set only after the stream is closed, so a failure while writing leaves the request
			// unmarked.
			request.setResponded(true);
		}
		catch(Exception e){
			throw new ServletException(e);
		}
	}
	protected void printFo(InputSource foSrc, int printerId, org.obsara.log.Logger logger) throws ServletException {
		try{
		    // No output stream is given because PrintRenderer sends the pages to the PrinterJob
		    // instead.
		    Driver driver = new Driver(foSrc, null);
		    driver.setLogger(consoleLogger);
		    PrinterJob prnJob = PrinterJob.getPrinterJob();
		    if(printerId > -1){
				PrintService[] prnsrv = PrinterJob.lookupPrintServices();
				// An index past the available services is ignored and the job keeps its default
				// printer; with two services, for example, ID 2 falls through.
				if(prnsrv.length > 0 && printerId < prnsrv.length){
					prnJob.setPrintService(prnsrv[printerId]);
				}		    	
		    }
			driver.setRenderer(new PrintRenderer(prnJob));
			driver.run();
		}
		catch(Exception e){
			throw new ServletException(e);
		}
	}
}
