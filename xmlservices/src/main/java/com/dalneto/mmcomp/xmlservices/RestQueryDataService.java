/*
 * Data service that calls a REST service and puts the response XML into the output ADOM. doService
 * checks the licence, clears the output and hands over to fetchIntoAdom, which reads the ten data
 * source parameters, resolves them, builds the query string from the XML parameter list and calls
 * RestServiceRequest with Basic or OAuth authentication. For OAuth it reads the consumer and
 * provider saved in the session by OAuthVerifierKeyProcess under the same uniqueId. replaceStr
 * pairs rewrite the response before it is stored, and the OAuth session entry is handled right
 * after the call rather than at a later step.
 */
package com.dalneto.mmcomp.xmlservices;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obsara.adom.ADOM;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RestQueryDataService implements DataService {

	/**
	 * These fields are overwritten from the data source config on each fetch, so one instance
	 * serving calls at the same time shares them.
	 */
	private ConfigParameter serviceUrl			= null;
	private ConfigParameter parameters 			= null;
	private ConfigParameter method		 		= null;
	private ConfigParameter authType			= null;
	private ConfigParameter username			= null;
	private ConfigParameter password			= null;
	private ConfigParameter key					= null;
	private ConfigParameter uniqueId			= null;
	private ConfigParameter replaceStr			= null;
	private ConfigParameter reAuth			    = null;
	/**
	 * Set only for OAuth calls, to the key shared with OAuthVerifierKeyProcess.
	 */
	String sessionAttributeKey = null;
	
	public void doService(ADOM output, DataServiceContext ctx) throws ServiceException, ConfigParameterException {

		try {
			// An unlicensed application fails before the output is cleared, so the ADOM keeps its
			// old content.
			if (!LicenceManager.getInstance().isLicenceValid("mor.XMLServices", ctx.getRequest())) {
				throw new XMLServicesException("NO_LICENCE_AVAILABLE", new String[]{"mor.XMLServices"}, null);
			}

			// Clear the output before write. 
			output.clear();

			fetchIntoAdom(output, ctx.getRequest(), ctx.getDataSourceConfig(), ctx.logger);

		} catch (Exception e) {
			// Any failure, including the licence error, reaches the caller as a ServiceException.
			throw new ServiceException(e);
		}
	}

	private void fetchIntoAdom(ADOM adom, ObsaRaRequest request, DataSourceConfig dsc, Logger logger) throws ConfigParameterException,
			SAXException, IOException, ParserConfigurationException, Exception {

		if (logger.LEVEL1) {
			logger.print("Debugging " + dsc.getName());
		}
		adom.clear();
		// The explicit XML is reset to null first, so a call that fails afterwards leaves no old
		// response behind.
		adom.setXmlExplicit(null);
		
		serviceUrl				= dsc.getParameter("serviceURL");
		parameters 				= dsc.getParameter("parameters");
		method 					= dsc.getParameter("method");
		authType 				= dsc.getParameter("authType");
		username 				= dsc.getParameter("username");
		password 				= dsc.getParameter("password");
		key	 					= dsc.getParameter("key");
		uniqueId	 			= dsc.getParameter("uniqueID");
		replaceStr	 			= dsc.getParameter("replaceStr");
		reAuth		 			= dsc.getParameter("reAuth");

		// Unlike RestProcess there is no target symbol; the response goes into the ADOM instead.
		boolean hasMScript = serviceUrl.hasMScript() || method.hasMScript() || 
		  	 replaceStr.hasMScript() || 
		  	 authType.hasMScript() || username.hasMScript() || 
		  	 password.hasMScript() || parameters.hasMScript() || 
		  	 key.hasMScript() || uniqueId.hasMScript() || reAuth.hasMScript();
		
		// The raw, unresolved text is used here, only for the first log block.
		String parms = parameters.stringValue(null);

		// Resolving the method decides whether parameter values are URL-encoded; a value starting
		// with "2" turns encoding off.
		String methodType = method.resolve(request).stringValue(null);
		boolean shouldEncode = !methodType.startsWith("2");

		// Call new instance for new document
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		// Documents with a DOCTYPE declaration are rejected, so parameter XML cannot pull in
		// external entities.
		documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		// then Build Document
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

		parms = parms != null ? buildParameters(parms,documentBuilder, shouldEncode) : "";
		
		if (logger.LEVEL2) {
			logger.print("Datasource Parameters: " + 
					" \n Service URL             : "    		+		serviceUrl +
					" \n Method                  : "        +  method +
					" \n Replace                 : "        +  replaceStr +
					" \n Authentication Type     : "        +  authType);
			
			// A type starting with "1" logs username and masked password; any other value logs the
			// OAuth fields.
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
		
		String serviceUrlValue			=  serviceUrl.resolve(request).stringValue(null);
		String methodValue				=  method.resolve(request).stringValue(null);
		String authTypeValue			=  authType.resolve(request).stringValue(null);
		String usernameValue			=  username.resolve(request).stringValue(null);
		// The password is resolved through passwordValue rather than stringValue.
		String passwordValue			=  password.resolve(request).passwordValue(null);
		String keyValue					=  key.resolve(request).stringValue(null);
		String uniqueIdValue			=  uniqueId.resolve(request).stringValue(null);
		String parmsValue				=  parameters.resolve(request).stringValue(null);
		// An absent replaceStr gives "", which skips the replacement step.
		String replaceValue				=  replaceStr.resolve(request).stringValue("");
		// An absent reAuth counts as "true", so the OAuth session entry is removed right after the
		// call.
		String reAuthValue						=  reAuth.resolve(request).stringValue("true");

		
		// A second builder is made to parse the resolved parameter text.
		documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		documentBuilder = documentFactory.newDocumentBuilder();
		// Encoding is chosen again from the resolved method, by the same "2" prefix rule.
		parmsValue = parmsValue != null ? buildParameters(parmsValue,documentBuilder, !methodValue.startsWith("2")): "";
		
		if (logger.LEVEL2 && hasMScript) {
			logger.print("Datasource Parameters After Resolving: " + 
					" \n Service URL             : "    		+		serviceUrlValue +
					" \n Method                  : "        +  methodValue +
					" \n Replace                 : "        +  replaceValue +
					" \n Authentication Type     : "        +  authTypeValue);
					
						
			if((authType.resolve(request).stringValue()).startsWith("1")){
				logger.print(" \n Username                : "		+   usernameValue +
							 " \n Password                : "		+   (passwordValue == null ? "" : "***") +
							 " \n Parameters              : "		+       parmsValue);
			}
			else{
				logger.print(" \n Verifier Key            : "		+   keyValue +
						 	 " \n Unique ID               : "		+   uniqueIdValue +
						 	 " \n Allow Re-Authentication : "		+   reAuthValue +
						 	 " \n Parameters              : "		+    parmsValue);
			}
		}

		String retVal = "";
		OAuthParameters oauthParams = null;
		// Type "2" loads the bundle saved by OAuthVerifierKeyProcess; the key format must match
		// the one used there, and a missing entry yields null.
		if(authTypeValue.startsWith("2")){
			sessionAttributeKey = "xmlservices.OAuthVerifierKeyProcess." + uniqueIdValue + ".OAuthVerifierKeyParameters";
			oauthParams = (OAuthParameters)request.getMMSession().getAttribute(sessionAttributeKey);
		}
		
		
		
		RestServiceRequest restRequest = new RestServiceRequest(serviceUrlValue, methodValue, usernameValue, passwordValue, parmsValue, keyValue, oauthParams);

		// Only a type starting with "1" uses Basic; any other value goes the OAuth way.
		if(authTypeValue.startsWith("1")){
			retVal = restRequest.withBasic();
		}
		else{
			retVal = restRequest.withOAuth();
		}
		
		// Pairs are separated by "|::|" and written as from|:|to, applied in order; a pair with no
		// "|:|" deletes its text.
		if( replaceValue.trim().length() > 0 ){			
		
			String[] replacements = XString.split(replaceValue, "|::|");
		
			for (int i = 0; i < replacements.length; i++) {
				String rep = replacements[i];
				String from = XString.before(rep, "|:|");
				String to = XString.after(rep, "|:|", "");
				retVal = XString.replace(retVal, from, to);
			}
		}	
	
	
		if (logger.LEVEL3) {
			logger.print("Rest Service Response : " + retVal);
		}
		
		// The rewritten response text becomes the ADOM content.
		adom.setXmlExplicit(retVal);		
		
		if(oauthParams != null){
			// With reAuth "false" the first flag is cleared once and the bundle stored again for
			// later calls.
			if( oauthParams.isFirst() && reAuthValue.equalsIgnoreCase("false")){
				oauthParams.setFirst(false);
				request.getMMSession().setAttribute(sessionAttributeKey, oauthParams);
			}
			// With reAuth "true" the entry is removed at once, so the next OAuth call needs a new
			// verifier step.
			if(reAuthValue.equalsIgnoreCase("true")){
				request.getMMSession().removeAttribute(sessionAttributeKey);
			}
		}
	}
	
	/**
	 * Same conversion as in RestProcess: for example "<params><param name=\"q\">a
	 * b</param></params>" gives "q=a+b" when encoding and "q=a%20b" when not.
	 */
	private String buildParameters(String parameters, DocumentBuilder documentBuilder, boolean shouldEncode) throws SAXException, IOException {
		if (parameters.equals("<params></params>")) {
			return "";
		}

		StringBuffer pp = new StringBuffer();

		Document document = documentBuilder.parse(new InputSource(new StringReader(parameters)));

		NodeList nl = document.getElementsByTagName("param");

		for (int i = 0; i < nl.getLength(); i++) {
			Node e = nl.item(i);

			String name = ((Element) e).getAttribute("name");
			// The value is the text of the first child node, or "" for an empty element.
			String value = ((Element) e).getFirstChild() == null ? "" : ((Element) e).getFirstChild().getNodeValue();
			
			if (pp.length() > 0) {
				pp.append('&');
			}

			pp.append(name);
			pp.append('=');
			// An encoding failure is ignored and the raw value is kept.
			if(shouldEncode ){
				try {
					value = URLEncoder.encode(value, "UTF-8");
				} catch (Exception e1) {
				}
			}
			pp.append(value);
		}
		// The string is trimmed and remaining spaces become %20, which affects only unencoded
		// values.
		return  XString.replace(pp.toString().trim(),  " ", "%20");
	}

}
