/*
 * Static helpers: turning the request's message ADOMs into one escaped error string, resolving
 * input and output file references by their v: and f: prefixes, converting PDF to PostScript with
 * an external pdftops program, and streaming a file into the HTTP response.
 */
package com.dalneto.mmcomp.reporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.obsara.adom.ADOMNode;
import org.obsara.cache.VariablePool;
import org.obsara.process.ProcessRecord;
import org.obsara.resource.ResourceException;
import org.obsara.resource.ResourceManager;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemContext;
import org.obsara.util.StringParser;

public class Utils {

	/**
	 * Reads the comma-separated ADOM names stored under obsara.message.adom.names and formats
	 * every message node of each, with a blank line between messages, returning the escaped text
	 * after an !ERROR: prefix. With no names it returns an empty string; a node that fails to
	 * format is printed as a stack trace and skipped.
	 */
	public static String buildErrorFromMesageAdoms(ObsaRaRequest request) {
        String adomNames = (String)request.getAttribute("obsara.message.adom.names");
        if(adomNames == null)
            return "";

        StringBuffer errorStr = new StringBuffer();
        StringParser sp = new StringParser(adomNames, ',');
        while(sp.hasMore()) {
            ADOMNode root = request.getRequestADOM(sp.nextItem()).getRootNode();
            for(Iterator iterMsgs = root.getNodes(); iterMsgs.hasNext(); ) {
                ADOMNode node = (ADOMNode)iterMsgs.next();
                try {
                    String str = formatErrorNode(node, request.getLanguage());
                    if(errorStr.length() > 0)
                        errorStr.append("\n\n");
                    errorStr.append(str);
                } catch(Exception e) {
					e.printStackTrace();
				}
            }
        }
        return "!ERROR:" + escape(errorStr.toString());
    }
    
    /**
     * Builds one message: the text with resource definitions replaced for the language, then the
     * JDBC error code, SQL state and details, each only when not empty.
     */
    private static String formatErrorNode(ADOMNode node, String lang) throws ResourceException {
        StringBuffer sb = new StringBuffer();
        String message = ResourceManager.replaceResDefinitions(node.getNodeValue("text"), lang);
        sb.append(message + "\n");
        
        String jdbcErrorCode = node.getNodeValue("jdbc-error-code");
        if(jdbcErrorCode.length() > 0)
            sb.append("JDBC Error Code : " + jdbcErrorCode + "\n");
        
        String jdbcSqlState = node.getNodeValue("jdbc-sql-state");
        if(jdbcSqlState.length() > 0)
            sb.append("JDBC SQL State  : " + jdbcSqlState + "\n");    
            
        String details = node.getNodeValue("details");
        if(details.length() > 0)
            sb.append("\n" + ResourceManager.replaceResDefinitions(details, lang));
                        
        return sb.toString();
    }

    /**
     * Puts a backslash before backslashes and single quotes and turns line breaks into \n; a CR
     * followed by LF is dropped, so the pair becomes one \n. For example a'b CR LF c becomes
     * a\'b\nc. The buffer is only created at the first character that needs escaping, so text
     * needing none is returned as the same string.
     */
    public static String escape(String in) {
        StringBuffer out = null;
        int len = in.length();
        for(int i = 0; i < len; i++) {
            char ch = in.charAt(i);
            // At the last character next is a space, so a trailing CR is still written as \n.
            char next = i + 1 < len ? in.charAt(i + 1) : ' ';
            switch(ch) {
            case 92: // '\\'
                if(out == null) {
                    out = new StringBuffer(in.length() + 10);
                    out.append(in.substring(0, i));
                }
                out.append("\\\\");
                break;

            case 39: // '\''
                if(out == null) {
                    out = new StringBuffer(in.length() + 10);
                    out.append(in.substring(0, i));
                }
                out.append("\\'");
                break;

            case 13: // '\r'
                if(out == null) {
                    out = new StringBuffer(in.length() + 10);
                    out.append(in.substring(0, i));
                }
                if(next != '\n')
                    out.append("\\n");
                break;

            case 10: // '\n'
                if(out == null) {
                    out = new StringBuffer(in.length() + 10);
                    out.append(in.substring(0, i));
                }
                out.append("\\n");
                break;

            default:
                if(out != null)
                    out.append(ch);
                break;
            }
        }

        if(out == null)
            return in;
        else
            return out.toString();
    }
    
    /**
     * Same prefix rules as PrintProcess.resolveInputFile, but with no check that the file exists.
     */
    public static File getInputFile(String inputFile, ProcessRecord record, ObsaRaRequest request) {
        
        // Get input file: supports variable pool, process record and WAR relative input files
        File file;
        if(inputFile.startsWith("v:")) {
            file = (File)request.getVPool().getObject(inputFile.substring(2));
        } else 
	        if(inputFile.startsWith("f:")) {
	            file = (File)record.getObject(inputFile.substring(2));
	        } else {
	            file = request.getRealFile(inputFile);
	        }

        return file;
    }
    
    /**
     * f: and v: create a new temp file and store it under the id in the process record or variable
     * pool, with the text application/postscript under the same id; a plain path is resolved in
     * the web application and its parent folders are created.
     */
    public static File getOutputFile(String outputFile, ProcessRecord record, ObsaRaRequest request) {
        
        File file;
        
        if(outputFile.startsWith("f:")) {
            
            String id = outputFile.substring(2);
            file = SystemContext.getTempFileManager().getTempFile(600);
            record.setObject(id, file);
            record.setField(id , "application/postscript");
            
        } else if(outputFile.startsWith("v:")) {
            
			String id = outputFile.substring(2);
			file = SystemContext.getTempFileManager().getTempFile(600);
			VariablePool vpool = request.getVPool();			
			vpool.put(id, "application/postscript");
			vpool.putObject(id, file);
        } else {
            // Output file is a file name
            file = request.getRealFile(outputFile);
            // ensure that the output folder exist
            file.getParentFile().mkdirs();
        }
        
        return file;
    }

	/**
	 * Runs pdftops on input to write output and waits for it to finish. An os.name containing
	 * NDOWS after its first character, such as Windows 10, selects the executable under WEB-INF.
	 * Returns false only when starting or waiting fails, so true does not prove output was
	 * written.
	 */
	public static boolean convertPDFtoPostScript(ObsaRaRequest request, File input, File output) {

		try {
			
			// get the system binary	
			String osname = System.getProperty("os.name");
			String command = "";
				
			if(osname.toUpperCase().indexOf("NDOWS")>0) {
				command = request.getRealFile("WEB-INF/MM-INF/bin/windows/pdftops.exe").getAbsolutePath();
			} else {
				// elsewhere pdftops (poppler-utils) is found on the PATH
				command = "pdftops";
			}
			
			// Create Java Process
			Runtime rt = Runtime.getRuntime();
			
			Process p = null;
			
			// Program and paths are passed as separate arguments, so paths with spaces stay whole.
			p= rt.exec(new String[] {command, input.getAbsolutePath(), output.getAbsolutePath()});
			p.waitFor();
			
			// the exit code is not checked
			return true;
			
			} catch(InterruptedException ie) {
				ie.printStackTrace();
				return false;
			} catch(IOException ioe) {
				ioe.printStackTrace();
				return false;
			}
	}
	

	/**
	 * Marks the request responded, optionally sends cache headers, sets the content type and
	 * copies the file through a 512-byte buffer. A fileName that is not blank is sent verbatim as
	 * the Content-Disposition value, so it must be the whole header value, for example attachment;
	 * filename=report.pdf.
	 */
	public static void writeFileToResponse(ObsaRaRequest request, File file, String contentType, String fileName, boolean noCache)
	throws java.io.IOException 
	{
		request.setResponded(true);
		HttpServletResponse response = request.getResponse();
		// disable caching
			if(noCache) {
			response.setHeader("Cache-Control", "max-age=3600, must-revalidate, post-check=0, pre-check=0");
			response.setHeader("Pragma", "no-cache");
				response.setDateHeader("Expires", 0);
			}       
		
			byte[] buf = new byte[512]; //this is the file buffer size
                
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ServletOutputStream sos = response.getOutputStream();
            
			// set mimetype
			response.setContentType(contentType);
            
			// set file name 
    		if(fileName.trim().length()>0)  
        		response.addHeader("Content-Disposition", fileName);			              
        		
            int n;
            while ((n = bis.read(buf)) != -1) 
                sos.write(buf, 0, n);
                    
            sos.flush();
            sos.close();
            
            bis.close();
		}
	

}
