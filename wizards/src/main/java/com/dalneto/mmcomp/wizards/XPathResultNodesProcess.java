/*
 * Extracts nodes from an XML source by an XPath expression, configured through named process
 * parameters. prepare looks the parameters up once and stores them in fields, so it must run
 * before processRecord. For each record, processRecord resolves those fields against the current
 * request and opens the XML as a stream from a file, a URL or a literal string. It then hands the
 * stream to XPathQueryBuilder, which collects the matching nodes under the adom name.
 */
package com.dalneto.mmcomp.wizards;

import java.io.InputStream;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

public class XPathResultNodesProcess extends org.obsara.process.Process
{
	/**
	 * Parameter handles that are resolved again for every record, so each request can supply its
	 * own values.
	 */
	private ConfigParameter xpathExpParam;
	private ConfigParameter sourceTypeParam;
	private ConfigParameter charSetParam;
	private ConfigParameter sourceStringParam;
	private ConfigParameter usernameParam;
	private ConfigParameter passwordParam;
	private ConfigParameter methodParam;
	private ConfigParameter queryStringParam;
	private ConfigParameter adomNameParam;
	
	/**
	 * Codes that the resolved sourceType integer is compared with in processRecord.
	 */
	private final static int SOURCE_FILE = 1;
	private final static int SOURCE_URL = 2;
	private final static int SOURCE_STRING = 3;
	
	public void prepare() 
	throws ProcessException
	{
		// A ConfigParameterException is printed and rethrown as a ProcessException, so the
		// process does not run with unset parameter fields.
		try
		{
			xpathExpParam = processConfig.getParameter("XPathExp");
			sourceTypeParam = processConfig.getParameter("sourceType");
			charSetParam = processConfig.getParameter("charSet");
			sourceStringParam = processConfig.getParameter("sourceString");		
			usernameParam = processConfig.getParameter("username");
			passwordParam = processConfig.getParameter("password");
			methodParam = processConfig.getParameter("method");
			queryStringParam = processConfig.getParameter("queryString");
			adomNameParam = processConfig.getParameter("adomName");
			
			// Prints the unresolved parameter objects; the password shows as asterisks whenever
			// its parameter exists, so the value itself is never logged.
			if (logger.LEVEL1)
	        	logger.print(
						"Parameters (before resolving) :  " + "\n" +
						" XPath Expression                 : " + xpathExpParam + " \n" +
						" Source Type                      : " + sourceTypeParam + " \n" +
						" Source String or FilePath or URL : " + sourceStringParam + " \n" +
						" Character Set                    : " + charSetParam + " \n" +
						" Adom Name                        : " + adomNameParam + " \n" +						
						"              User Name           : " + usernameParam + " \n" +
						"              Password            : " + (passwordParam == null ? null : "********") + " \n" +
						"              Method              : " + methodParam + " \n" +
						"              Query String        : " + queryStringParam);
		} 
		catch (ConfigParameterException e) 
		{
			e.printStackTrace();
			throw new ProcessException(e);
		}
	}
	
	/**
	 * Reads the XML source chosen by sourceType, then passes it to XPathQueryBuilder to collect
	 * the nodes matched by the XPath expression under adomName. Any exception is printed and
	 * rethrown as a ProcessException.
	 */
	public void processRecord(ProcessRecord record) 
	throws ProcessException
	{
		try 
		{
			// XPathExp and adomName are read without a default. The others fall back: charSet to
			// UTF-8, method to GET, queryString to an empty string, and the remaining ones to
			// null.
			String xpathExp = xpathExpParam.resolve(request).stringValue();
			// A sourceType of 2 selects the URL branch below. Any value other than 1, 2 or 3
			// matches no branch, and stream is still null when it reaches XPathQueryBuilder.
			int sourceType = sourceTypeParam.resolve(request).intValue();
			String sourceString = sourceStringParam.resolve(request).stringValue(null);
			String charSet = charSetParam.resolve(request).stringValue("UTF-8");
			String username = usernameParam.resolve(request).stringValue(null);
			String password = passwordParam.resolve(request).stringValue(null);
			String method = methodParam.resolve(request).stringValue("GET");
			String queryString = queryStringParam.resolve(request).stringValue("");
			String adomName = adomNameParam.resolve(request).stringValue();
			
			if (logger.LEVEL2)
        		logger.print(
        				"Parameters (after resolving):  "+ "\n" + 
        				" XPath Expression                 : " + xpathExp + " \n" +
        				" Source Type                      : " + sourceType + " \n" +
        				" Source String or FilePath or URL : " + sourceString + " \n" +
        				" Character Set                    : " + charSet + " \n" +
						" Adom Name                        : " + adomName + " \n" +						
						"              User Name           : " + username + " \n" +
						"              Password            : " + (password == null ? null : "********") + " \n" +
						"              Method              : " + method + " \n" +
        				"              Query String        : " + queryString);
			
			InputStream stream = null;
			
			// The helper is built from the current request, so every record gets its own instance.
			XPathBuilderUtilities utilities = new XPathBuilderUtilities(request);
			if (sourceType == SOURCE_FILE) 
			{
				stream = utilities.getXMLInputStreamFromFile(sourceString);
			} 				
			else if (sourceType == SOURCE_URL) 
			{
				// Only the URL source uses the username, password, HTTP method and query string.
				stream = utilities.getXMLInputStreamFromURL(sourceString, username, password, method, queryString);
			} 
			else if (sourceType == SOURCE_STRING) 
			{
				// charSet is used only here, to turn the literal source text into bytes.
				stream = utilities.getXMLInputStreamFromInput(sourceString, charSet);
			}
			
			XPathQueryBuilder xpqb = new XPathQueryBuilder(request, stream);
			// The matched nodes are stored under adomName by XPathQueryBuilder; this method
			// returns nothing itself.
			xpqb.getChildNodes(adomName, xpathExp);
						
		} catch (Exception e) 
		{
			e.printStackTrace();
			throw new ProcessException(e);
		}
	}
	
	/**
	 * Runs after the last record and does nothing, so the parameter fields set in prepare stay as
	 * they are.
	 */
	public void finalizeProcess() 
	throws ProcessException
	{		
	}

}
