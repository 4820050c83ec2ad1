/*
 * Process step that calls a REST service once per record and stores the response text in a script
 * symbol. prepare checks the licence, reads the eleven config parameters and logs them;
 * processRecord resolves them, turns the XML parameter list into a query string, and sends the
 * request through RestServiceRequest with Basic or OAuth authentication. For OAuth it reads the
 * consumer and provider that OAuthVerifierKeyProcess saved in the session under the same uniqueId.
 * The response can be rewritten by the replaceStr pairs before it is stored. finalizeProcess
 * removes the session entry when reAuth is "true", so the next OAuth call needs a new verifier
 * step.
 */
package com.dalneto.mmcomp.xmlservices;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.obsara.config.ConfigParameter;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RestProcess extends org.obsara.process.Process {
	
	private ConfigParameter serviceUrl			= null;
	private ConfigParameter parameters 			= null;
	private ConfigParameter method		 		= null;
	private ConfigParameter targetSymbol		= null;
	private ConfigParameter authType			= null;
	private ConfigParameter username			= null;
	private ConfigParameter password			= null;
	private ConfigParameter key					= null;
	private ConfigParameter uniqueId			= null;
	private ConfigParameter replaceStr			= null;
	private ConfigParameter reAuth				= null;
	
	// True if any parameter contains MScript; the resolved values are logged then
	private boolean hasMScript;
	/**
	 * Set by processRecord only for OAuth calls; finalizeProcess reads it to remove the session
	 * entry.
	 */
	String sessionAttributeKey = null;
	/**
	 * Holds the reAuth value of the most recent record, which finalizeProcess uses.
	 */
	String reAuthValue = null;

	public void prepare() throws ProcessException {
		try {
			if (!LicenceManager.getInstance().isLicenceValid("mor.XMLServices", request)) {
				throw new XMLServicesException("NO_LICENCE_AVAILABLE", new String[]{"mor.XMLServices"}, null);
			}

			if (logger.LEVEL1)
				logger.print("Process Started");
			
			// call all parameters
			serviceUrl				= processConfig.getParameter("serviceURL");
			parameters 				= processConfig.getParameter("parameters");
			method 					= processConfig.getParameter("method");
			targetSymbol			= processConfig.getParameter("targetSymbol");
			authType 				= processConfig.getParameter("authType");
			username 				= processConfig.getParameter("username");
			password 				= processConfig.getParameter("password");
			key	 					= processConfig.getParameter("key");
			uniqueId	 			= processConfig.getParameter("uniqueID");
			replaceStr	 			= processConfig.getParameter("replaceStr");
			reAuth		 			= processConfig.getParameter("reAuth");
			
			// The raw, unresolved text is used here, only to build the parameter string shown in
			// the log.
			String parms = parameters.stringValue(null);
			
			// The method is resolved in prepare as well, since the encoding choice is needed for
			// that log output.
			String methodType = method.resolve(request).stringValue(null);
			// Parameters are URL-encoded unless the method type starts with 2
			boolean shouldEncode = !methodType.startsWith("2");
			
			// Call new instance for new document
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			// Documents with a DOCTYPE declaration are rejected, so parameter XML cannot pull in
			// external entities.
			documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			
			// then Build Document
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			
			parms = parms != null ? buildParameters(parms,documentBuilder,shouldEncode) : "";
			if (logger.LEVEL2) {
				logger.print("Process Parameters: " + 
						" \n Service URL             : "    		+		serviceUrl +
						" \n Method                  : "        +  method +
						" \n Replace                 : "        +  replaceStr +
						" \n Target Symbol           : "        +  targetSymbol +
						" \n Authentication Type     : "        +  authType);
				
				// Only a type starting with "1" logs username and masked password; any other value
				// logs the OAuth fields.
				if((authType.resolve(request).stringValue()).startsWith("1")){
					logger.print(" \n Username                : "		+   username +
								 " \n Password                : "		+   (password == null ? "" : "***") +
								 " \n Parameters              : "		+       parms);
				}
				else{
					logger.print(" \n Verifier Key            : "		+   key +
							 	 " \n Unique ID               : "		+   uniqueId +
							 	 " \n Allow Re-Authentication : "		+   reAuth +
							 	 " \n Parameters              : "		+    parms);
				}
			}
				
			/*
			 *  Check if any MScript parameter specified
			 */
			hasMScript = serviceUrl.hasMScript() || method.hasMScript() || 
					  	 replaceStr.hasMScript() || targetSymbol.hasMScript() || 
					  	 authType.hasMScript() || username.hasMScript() || 
					  	 password.hasMScript() || parameters.hasMScript() || 
					  	 key.hasMScript() || uniqueId.hasMScript() || reAuth.hasMScript();

		} catch (Exception e) {
			throw new ProcessException(e);
		}
	}
	
	public void processRecord(ProcessRecord inputRecord) throws ProcessException {

		try {
			
			// Values are resolved again for each record, so MScript in them can change between
			// records.
			String serviceUrlValue			=  serviceUrl.resolve(request).stringValue(null);
			String methodValue				=  method.resolve(request).stringValue(null);
			String targetSymbolValue		=  targetSymbol.resolve(request).stringValue(null);
			String authTypeValue			=  authType.resolve(request).stringValue(null);
			String usernameValue			=  username.resolve(request).stringValue(null);
			// The password is resolved through passwordValue rather than stringValue.
			String passwordValue			=  password.resolve(request).passwordValue(null);
			String keyValue					=  key.resolve(request).stringValue(null);
			String uniqueIdValue			=  uniqueId.resolve(request).stringValue(null);
			String parmsValue				=  parameters.resolve(request).stringValue(null);
			// An absent replaceStr gives "", which skips the replacement step below.
			String replaceValue				=  replaceStr.resolve(request).stringValue("");
			// An absent reAuth counts as "true", so the OAuth session entry is removed in
			// finalizeProcess unless it is turned off.
			reAuthValue						=  reAuth.resolve(request).stringValue("true");

			// Call new instance of DocumentBuilderFactory
			
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

			// Parameters are URL-encoded unless the method type starts with 2
			boolean shouldEncode = !methodValue.startsWith("2");
			// A null parameter list gives an empty query string instead of failing.
			parmsValue = parmsValue != null ? buildParameters(parmsValue,documentBuilder,shouldEncode) : "";
			
			/*
			 *  Logging the parameters 
			 */
			if (logger.LEVEL2 && hasMScript) {
				logger.print("Process Parameters After Resolving: " + 
						" \n Service URL             : "    		+		serviceUrlValue +
						" \n Method                  : "        +  methodValue +
						" \n Replace                 : "        +  replaceValue +
						" \n Target Symbol           : "        +  targetSymbolValue +
						" \n Authentication Type     : "        +  authTypeValue);
						
							
				// The auth type is resolved again here just to choose which fields to log.
				if((authType.resolve(request).stringValue()).startsWith("1")){
					logger.print(" \n Username                : "		+   usernameValue +
								 " \n Password                : "		+   (passwordValue == null ? "" : "***") +
								 " \n Parameters              : "		+       parmsValue);
				}
				else{
					logger.print(" \n Verifier Key            : "		+   keyValue +
							 	 " \n Unique ID               : "		+   uniqueIdValue +
							 	 " \n Allow Re-Authentication : "		+   reAuthValue +
							 	 " \n Parameters              : "		+    parmsValue );
				}
			}
			
			String retVal = "";
			OAuthParameters oauthParams = null;
			// OAuth calls with type starting "2" look up the bundle saved by
			// OAuthVerifierKeyProcess; the key format must match the one used there. When nothing
			// is stored the lookup yields null, which is passed on as is.
			if(authTypeValue.startsWith("2")){
				sessionAttributeKey = "xmlservices.OAuthVerifierKeyProcess." + uniqueIdValue + ".OAuthVerifierKeyParameters";
				oauthParams = (OAuthParameters)request.getMMSession().getAttribute(sessionAttributeKey);
			}
			
			// The request receives both the Basic credentials and the OAuth data; the branch below
			// picks which is used.
			RestServiceRequest restRequest = new RestServiceRequest(serviceUrlValue, methodValue, usernameValue, passwordValue, parmsValue, keyValue, oauthParams);
			
			//				If authentication type is Basic start with 1, OAuth otherwise

			if(authTypeValue.startsWith("1")){
				retVal = restRequest.withBasic();				
			}
			else{
				retVal = restRequest.withOAuth();
			}
					
			// replaceStr lists pairs separated by "|::|", each written as from|:|to. For example
			// "&amp;|:|&|::|ns:|:|" turns "&amp;" into "&" and removes "ns:". Pairs run in order,
			// so a later pair sees the output of earlier ones.
			if( replaceValue.trim().length() > 0 ){
				
				String[] replacements = XString.split(replaceValue, "|::|");

				for (int i = 0; i < replacements.length; i++) {
					String rep = replacements[i];
					String from = XString.before(rep, "|:|");
					// A pair without "|:|" gets "" as its replacement, so its text is deleted.
					String to = XString.after(rep, "|:|", "");
					retVal = XString.replace(retVal, from, to);
				}
			}
			
			if(logger.LEVEL3){
				logger.print("Response : " + retVal);
			}
			
			// The response, after replacements, is published under the resolved target symbol
			// name.
			request.getSymbolResolver().setValue(targetSymbolValue, retVal);
			
			if(oauthParams != null){
				// With reAuth "false" the first flag is cleared once and the bundle is stored
				// again, keeping the OAuth session for later calls.
				if( oauthParams.isFirst() && reAuthValue.equalsIgnoreCase("false")){
					oauthParams.setFirst(false);
					request.getMMSession().setAttribute(sessionAttributeKey, oauthParams);
				}
			}
		} catch (Exception e) {			
			// Rethrow the error as a ProcessException
			throw new ProcessException(e);
		}
	}

	public void finalizeProcess() throws ProcessException {
		// Only a run that made an OAuth call has a key; the entry is dropped when the last
		// record's reAuth was "true".
		if(sessionAttributeKey != null){
			if(reAuthValue.equalsIgnoreCase("true")){
				request.getMMSession().removeAttribute(sessionAttributeKey);
			}
		}
    }


	/**
	 * Turns "<params><param name=\"q\">a b</param><param name=\"n\">1</param></params>" into
	 * "q=a+b&n=1" when encoding, since URLEncoder writes a space as '+'. Without encoding it gives
	 * "q=a%20b&n=1" through the final replace.
	 */
	private String buildParameters(String parameters, DocumentBuilder documentBuilder, boolean shouldEncode) throws SAXException, IOException {
		// Only this exact text is short-circuited; other empty forms are parsed and, having no
		// param elements, also give "".
		if (parameters.equals("<params></params>")) {
			return "";
		}

		StringBuffer pp = new StringBuffer();

		// The XML text is read directly as characters, independent of the platform charset.
		Document document = documentBuilder.parse(new InputSource(new StringReader(parameters)));

		// getElementsByTagName finds param elements at any depth, in document order.
		NodeList nl = document.getElementsByTagName("param");

		for (int i = 0; i < nl.getLength(); i++) {
			Node e = nl.item(i);

			String name = ((Element) e).getAttribute("name");
			// The value is the text of the element's first child node, or empty if it has none.
			Node first = ((Element) e).getFirstChild();
			String value = first != null ? first.getNodeValue() : "";
			
			// '&' goes only between pairs, never before the first one.
			if (pp.length() > 0) {
				pp.append('&');
			}

			pp.append(name);
			pp.append('=');
			if(shouldEncode ){
				// If encoding fails the exception is ignored and the raw value is appended.
				try {
					value = URLEncoder.encode(value, "UTF-8");
				} catch (Exception e1) {
				}
			}
			
			pp.append(value);
		}
		
		// The string is trimmed and any remaining spaces become %20; this matters only for
		// unencoded values, since encoded ones carry no spaces.
		return  XString.replace(pp.toString().trim(),  " ", "%20");
	}

}
