/*
 * Runs the request-token step of an OAuth 1 flow with the signpost library. prepare checks the
 * licence and reads nine config parameters; processRecord then resolves them for the current
 * request, builds a consumer and provider, and asks the provider for a request token. The
 * authorization URL it returns goes into the target symbol, and the consumer and provider are
 * saved in the session under a key built from uniqueId. RestProcess and RestQueryDataService build
 * the same key from their own uniqueId to pick these objects up, so the two ids must match.
 * prepare must run before processRecord, which uses the fields it fills.
 */
package com.dalneto.mmcomp.xmlservices;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;
import java.util.Date;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.signature.SignatureMethod;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.MScriptException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.servlet.SystemConfig;
import org.obsara.util.XString;

public class OAuthVerifierKeyProcess extends org.obsara.process.Process {
	
	/**
	 * Fields hold the unresolved parameters read in prepare; they are resolved again for each
	 * record, so MScript in them sees the current request.
	 */
	private ConfigParameter consumerKey			= null;
	private ConfigParameter consumerSecret		= null;
	
	private ConfigParameter requestTokenUrl		= null;
	private ConfigParameter accessTokenUrl		= null;
	private ConfigParameter authUrl				= null;
	
	private ConfigParameter callbackUrl			= null;
	private ConfigParameter targetSymbol		= null;
	private ConfigParameter uniqueId			= null;
	private ConfigParameter signMethod			= null;
	

//  True if any parameter contains MScript. The processRecord method 
//	checks this flag to decide whether to log the resolved values.
	boolean hasMScriptParams = false;

//	This method is called once when the process is about to start.
//  Initialization can be done here and any parameters can be validated.  
	
	public void prepare() throws ProcessException {
		try {
//			Check the licence manager if the user application has valid 
//			licence for 'mor.XMLServices' component.

			if (!LicenceManager.getInstance().isLicenceValid("mor.XMLServices", request)) {
				throw new XMLServicesException("NO_LICENCE_AVAILABLE", new String[] { "mor.XMLServices" }, null);
			}
			
			if (logger.LEVEL1) {
				logger.print("Process Started");
			}
			
			consumerKey				= processConfig.getParameter("key");
			consumerSecret			= processConfig.getParameter("secret");
			requestTokenUrl			= processConfig.getParameter("requestToken");
			accessTokenUrl 			= processConfig.getParameter("accessToken");
			authUrl 				= processConfig.getParameter("authUrl");
			callbackUrl				= processConfig.getParameter("callbackURL");
			targetSymbol			= processConfig.getParameter("targetSymbol");
			uniqueId				= processConfig.getParameter("uniqueId");
			signMethod				= processConfig.getParameter("signMethod");
			
			// The secret is shown only as "***", or blank when the parameter is absent, so it
			// never reaches the log.
			if (logger.LEVEL2) {				
				logger.print("Process Parameters: " + 
					" \n Consumer Key                         : " + consumerKey + 
					" \n Consumer Secret                      : " + (consumerSecret == null ? "" : "***") + 
					" \n Signature Method                     : " + signMethod +
					" \n Provider Request Token Endpoint URL  : " + requestTokenUrl +
					" \n Provider Access Token Endpoint URL   : " + accessTokenUrl +
					" \n Provider Authorization Web Site URL  : " + authUrl +
					" \n Unique Key                           : " + uniqueId +
					" \n Callback URL For Request Token       : " + callbackUrl +
					" \n Target Symbol                        : " + targetSymbol
				);
			}
			
			hasMScriptParams = consumerKey.hasMScript() 
								|| consumerSecret.hasMScript() 
								|| signMethod.hasMScript()
								|| requestTokenUrl.hasMScript()
								|| accessTokenUrl.hasMScript()
								|| authUrl.hasMScript()
								|| callbackUrl.hasMScript()
								|| targetSymbol.hasMScript()
								|| uniqueId.hasMScript();

		} catch (XMLServicesException e) {
			throw new ProcessException(e);
		} catch (ConfigParameterException e) {
			throw new ProcessException(e);
		}
	}
	
	
//	This method is called for each input record. (Only if the source is defined)	
	public void processRecord(ProcessRecord inputRecord) throws ProcessException {

		try {
			
			// Each value is resolved against the live request; a parameter that resolves to
			// nothing gives null.
			String consumerKeyValue			=  consumerKey.resolve(request).stringValue(null);    
			String consumerSecretValue		=  consumerSecret.resolve(request).stringValue(null);
			String signMethodValue			=  signMethod.resolve(request).stringValue(null);			
			String requestTokenUrlValue		=  requestTokenUrl.resolve(request).stringValue(null);	
			String accessTokenUrlValue		=  accessTokenUrl.resolve(request).stringValue(null);
			String authUrlValue				=  authUrl.resolve(request).stringValue(null);
			String callbackUrlValue			=  callbackUrl.resolve(request).stringValue(null);		
			String targetSymbolValue		=  targetSymbol.resolve(request).stringValue(null);
			String uniqueIdValue			=  uniqueId.resolve(request).stringValue(null);	

//			Log all parameters if hasMScriptParams field is true.         
			
			if (logger.LEVEL2 && hasMScriptParams) {				
				logger.print("Process Parameters After Resolving: " + 
						" \n Consumer Key                         : " + consumerKeyValue + 
						" \n Consumer Secret                      : " + (consumerSecretValue == null ? "" : "***") + 
						" \n Signature Method                     : " + signMethodValue +
						" \n Provider Request Token Endpoint URL  : " + requestTokenUrlValue +
						" \n Provider Access Token Endpoint URL   : " + accessTokenUrlValue +
						" \n Provider Authorization Web Site URL  : " + authUrlValue +
						" \n Unique Key                           : " + uniqueIdValue +
						" \n Callback URL For Request Token       : " + callbackUrlValue +
						" \n Target Symbol                        : " + targetSymbolValue
					);
			}
			
			DefaultOAuthConsumer consumer			= null;
			OAuthProvider provider					= null;
			
			SignatureMethod signatureMethod 		=  null;
			
			// Only a value starting with "1" selects HMAC-SHA1; for example "1" or "1-hmac" gives
			// HMAC_SHA1, while "2", any other value or null falls back to PLAINTEXT.
			if(signMethodValue != null && signMethodValue.startsWith("1")){
				signatureMethod = SignatureMethod.HMAC_SHA1;
			}
			else {
				signatureMethod = SignatureMethod.PLAINTEXT;
			}			
			// The consumer holds key, secret and signature method; the provider below signs its
			// requests with it.
			consumer 			= new DefaultOAuthConsumer(consumerKeyValue, consumerSecretValue, signatureMethod);

			// The provider gets the three endpoint URLs: request token, access token and the
			// authorization page the user is sent to.
			provider 			= new DefaultOAuthProvider(consumer,
	                requestTokenUrlValue , accessTokenUrlValue, authUrlValue);
			
			String verifierUrl = ""; 
			
//			Without a callback URL the out-of-band ("oob") flow is used
			 
			if (callbackUrlValue == null){
				verifierUrl = provider.retrieveRequestToken("oob");
			}
			else{ 
				// retrieveRequestToken fetches the request token and secret into the consumer and
				// returns the authorization URL, with the built callback URL sent along.
				verifierUrl = provider.retrieveRequestToken(buildCallbackUrl(callbackUrlValue,request)); //call request for oauth_token and oauth_token_secret
			}
			
			if (logger.LEVEL3){
				logger.print("Verifier URL: " + verifierUrl);
			}
						
			// The authorization URL is published to the script under the resolved target symbol
			// name so the page can send the user there.
			request.getSymbolResolver().setValue(targetSymbolValue, verifierUrl);
			// This key format must stay identical to the one RestProcess and RestQueryDataService
			// build, or they will not find the stored parameters.
			String objName = "xmlservices.OAuthVerifierKeyProcess." + uniqueIdValue + ".OAuthVerifierKeyParameters";  
			
			OAuthParameters oa = new OAuthParameters();
			oa.setConsumer(consumer);
			oa.setProvider(provider);
			// A fresh bundle starts with first set; REST callers with reAuth "false" clear it
			// after a call.
			oa.setFirst(true);
			
			// Storing in the session lets a later request of the same user reuse this consumer,
			// which holds the request token, after the user has authorized.
			request.getMMSession().setAttribute(objName, oa);

		} catch (Exception e) {			
//			Rethrow the error as a ProcessException
			throw new ProcessException(e);
		}
	}

//	This method is called once when all records are read. (Only if the source is defined)	
	public void finalizeProcess() throws ProcessException {
		
    }
	
	
	/**
	 * Returns a callback URL: anything that already looks like a URL is kept, and a bare page name
	 * is turned into an application display URL. For example "pages\\home" becomes the application
	 * path plus "/display.<ext>?pg=pages/home&_rand=<millis>".
	 */
	private String buildCallbackUrl(String url, ObsaRaRequest request) throws ServiceException, IOException, MScriptException{
		if (url.indexOf("?") > -1 || url.indexOf("http://") > -1 || url.indexOf(".") > -1){
			// A URL ending in "_rand=" gets the current time in milliseconds appended as the
			// value, making each callback URL differ.
			if (url.endsWith("_rand=")){
				url += new Date().getTime();
			}
			
			return url;
		}
		else{
			// Backslashes are turned into slashes so Windows-style page paths work in the pg
			// parameter.
			url = XString.replace(url, "\\", "/");

			if (url.startsWith("/")){
				// A leading slash is dropped so the page name is relative to the application.
				url = XString.after(url, '/');
			}
			
			String extension = SystemConfig.actionServiceExtension();
			String baseUrl = request.getApplicationPath();
			
			// The timestamp in _rand makes every built URL differ from the one before it.
			return baseUrl + "/display." + extension + "?pg=" + url + "&_rand=" + new Date().getTime();
		}
	}

}
