/*
 * Loads an XML document from a file, a URL or inline text, selected by an integer source type, and
 * passes it to XPathQueryBuilder.getContainerNodes together with the adomName value. prepare looks
 * up the eight parameter objects once and keeps them in fields; processRecord resolves them
 * against the current request, so prepare must run before it. Any failure is printed and rethrown
 * wrapped in a ProcessException.
 */
package com.dalneto.mmcomp.wizards;

import java.io.InputStream;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.Process;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

public class ExtractContainerNodesProcess extends Process{
	private ConfigParameter sourceTypeParameter;
	private ConfigParameter charSetParameter;
	private ConfigParameter sourceStringParameter;
	private ConfigParameter usernameParameter;
	private ConfigParameter passwordParameter;
	private ConfigParameter methodParameter;
	private ConfigParameter queryStringParameter;
	private ConfigParameter adomNameParameter;
	
	/**
	 * Codes compared with the resolved sourceType: 1 reads a file path, 2 fetches a URL, 3 treats
	 * sourceString as the document text itself.
	 */
	private static final  int SOURCE_FILE = 1;
	private static final  int SOURCE_URL = 2;
	private static final  int SOURCE_INPUT = 3;
	
	public ExtractContainerNodesProcess(){
	}
	
	/* (non-Javadoc)
	 * @see org.obsara.process.Process#prepare()
	 */	
    public void prepare() throws ProcessException {
		try
		{
	    		// Parameters are only looked up here; their values are resolved per record in
	    		// processRecord against the current request.
	    		sourceTypeParameter		= processConfig.getParameter( "sourceType");
	    		charSetParameter		= processConfig.getParameter( "charSet");
			sourceStringParameter	= processConfig.getParameter( "sourceString");
			usernameParameter		= processConfig.getParameter( "username");
			passwordParameter		= processConfig.getParameter( "password");
			methodParameter			= processConfig.getParameter( "method");
			queryStringParameter	= processConfig.getParameter( "queryString");
			adomNameParameter		= processConfig.getParameter( "adomName");

			// At LEVEL1 the unresolved parameter objects are logged, not their values.
			if(logger.LEVEL1){
				logger.print("Parameters (before resolving):  \n" 
    				+ " Source Type                      : " + sourceTypeParameter + " \n" 
    				+ " Source String or FilePath or URL : " + sourceStringParameter + " \n" 
    				+ " Character Set                    : " + charSetParameter + " \n"
				+ " Adom Name                        : " + adomNameParameter
    				+ " \n              User Name           : " + usernameParameter
    				+ " \n              Password            : " + passwordParameter
    				+ " \n              Method              : " + methodParameter
    				+ " \n              Query String        : " + queryStringParameter);
			}
		}
		catch(ConfigParameterException cpe)
		{
		    // The stack trace is printed before wrapping, so the cause is also visible outside the
		    // process framework.
		    cpe.printStackTrace();
		    throw new ProcessException(cpe);
		}
	}
	
    
	/* (non-Javadoc)
	 * @see org.obsara.process.Process#processRecord(org.obsara.process.ProcessRecord)
	 */
	public void processRecord(ProcessRecord aRecord) throws ProcessException{
		try{
    		// sourceType and adomName are resolved without a default, unlike the others: charSet
    		// defaults to UTF-8, method to GET, queryString to empty, and sourceString, username
    		// and password to null.
    		int sourceType	= sourceTypeParameter.resolve(request).intValue();
		String sourceString	= sourceStringParameter.resolve(request).stringValue(null);
		String charSet	= charSetParameter.resolve(request).stringValue("UTF-8");
		String username	= usernameParameter.resolve(request).stringValue(null);
		String passwd	= passwordParameter.resolve(request).stringValue(null);
		String method	= methodParameter.resolve(request).stringValue("GET");
		String queryStr	= queryStringParameter.resolve(request).stringValue("");
		String adomName	= adomNameParameter.resolve(request).stringValue();
		
		// At LEVEL2 the resolved values are logged, with the password shown as **** when present
		// or null when absent.
		if(logger.LEVEL2){
			logger.print("Parameters (after resolving):  \n" 
				+ " Source Type                      : " + sourceType + " \n" 
				+ " Source String or FilePath or URL : " + sourceString + " \n" 
				+ " Character Set                    : " + charSet + " \n"
				+ " Adom Name                        : " + adomName
			  	+ " \n              User Name           : " + username
				+ " \n              Password            : " + (passwd != null ? "****" : null)
				+ " \n              Method              : " + method
				+ " \n              Query String        : " + queryStr);
		}
		
		// If sourceType is none of the three codes, for example 4, no branch runs and xmlInput
		// stays null when it is handed to XPathQueryBuilder.
		InputStream xmlInput = null;
		XPathBuilderUtilities xPathBuilderUtil= new XPathBuilderUtilities(this.request);
        if(sourceType == SOURCE_FILE){
            xmlInput = xPathBuilderUtil.getXMLInputStreamFromFile( sourceString);
        }
        else if(sourceType == SOURCE_URL){
            // Only the URL branch uses username, password, method and query string; charSet is
            // used only by the inline branch.
            xmlInput = xPathBuilderUtil.getXMLInputStreamFromURL( sourceString, username, passwd, method, queryStr);
        }
        else if(sourceType == SOURCE_INPUT){
            // The inline text is turned into a stream using the resolved charSet.
            xmlInput = xPathBuilderUtil.getXMLInputStreamFromInput( sourceString, charSet);	    
        }
        
        XPathQueryBuilder xPathQueryBuilder = new XPathQueryBuilder(request,xmlInput);
        
        
		xPathQueryBuilder.getContainerNodes(adomName);
		}
		catch(Exception e){
			// Every exception, including ones from the builder, is printed and then wrapped, so
			// callers see only ProcessException.
			e.printStackTrace();
			throw new ProcessException(e);
		}
	}
    
    /* (non-Javadoc)
	 * @see org.obsara.process.Process#finalizeProcess()
	 */	
    public void finalizeProcess() throws ProcessException {
    }
}
