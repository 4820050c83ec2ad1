/*
 * Runs a SOAP call as a process step and stores the response text in a request symbol. prepare
 * checks the "mor.XMLServices" licence and fetches the configuration parameters once.
 * processRecord resolves the parameters against the request for each record, turns CDATA comment
 * markers in the envelope into real CDATA and posts it through an optional proxy. It then applies
 * replace rules and writes the result to the symbol named by target-symbol. The flow matches
 * SOAPQueryDataService, except that Basic credentials depend on auth-type and a tolerated timeout
 * sets completion code 8 instead of returning an empty result.
 */
package com.dalneto.mmcomp.xmlservices;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import net.iharder.Base64;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.SymbolResolvingException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.XString;

public class SoapMessageProcess extends org.obsara.process.Process {
   /**
    * Fields hold the unresolved parameters set by prepare; processRecord resolves each one per
    * record, so prepare must run first.
    */
   private ConfigParameter authType;
   private ConfigParameter targetSymbol;
   private ConfigParameter soapActionUri;
   private ConfigParameter endPointUrl;
   private ConfigParameter envelope;
   private ConfigParameter replaceRules;
   private ConfigParameter timeout;
   private ConfigParameter proxy;
   private ConfigParameter username;
   private ConfigParameter password;

   /**
    * True when any of the listed parameters contains MScript, meaning resolved values can differ
    * from the configured text; it only decides whether processRecord logs the parameters again
    * after resolving.
    */
   private boolean usesMScript;

   /**
    * Parameters are only looked up here, and resolving waits until processRecord so that each
    * record resolves them against the current request state. A missing licence or a bad parameter
    * aborts with ProcessException.
    */
   public void prepare() throws ProcessException {
      try {

         if (!LicenceManager.getInstance().isLicenceValid("mor.XMLServices", request))
            throw new XMLServicesException("NO_LICENCE_AVAILABLE", new String[]{"mor.XMLServices"}, null);

         if (logger.LEVEL1)
            logger.print("Process Started");

         authType = processConfig.getParameter("auth-type");
         targetSymbol = processConfig.getParameter("target-symbol");
         soapActionUri = processConfig.getParameter("soap-action-uri");
         endPointUrl = processConfig.getParameter("end-point-url");
         envelope = processConfig.getParameter("soap-envelope");
         replaceRules = processConfig.getParameter("replace");
         timeout     = processConfig.getParameter("timeout");
         proxy       = processConfig.getParameter("proxy");
         username    = processConfig.getParameter("username");
         password    = processConfig.getParameter("password");

         if (logger.LEVEL2)
            logger.print("Process Parameters:  \n Auth.  Type     : " + authType +
                  " \n Proxy           : " + proxy +
                  " \n End Point URL   : " + endPointUrl +
                  " \n SOAP Action URI : " + soapActionUri +
                  " \n replace         : " + replaceRules +
                  " \n Timeout         : " + timeout +
                  " \n User Name       : " + username +
                  " \n Password        : " + (password == null ? "" : "***") +
                  " \n Target Symbol   : " + targetSymbol +
                  " \n Envelope        : \n" + envelope
            );

         // auth-type is not part of this check, so an MScript auth-type alone does not trigger the
         // second log.
         usesMScript = targetSymbol.hasMScript() ||
                       soapActionUri.hasMScript() ||
                       endPointUrl.hasMScript() ||
                       envelope.hasMScript() ||
                       replaceRules.hasMScript() ||
                       timeout.hasMScript() ||
                       username.hasMScript() ||
                       password.hasMScript() ||
                       proxy.hasMScript();

      } catch (XMLServicesException e) {
         throw new ProcessException(e);
      } catch (ConfigParameterException e) {
         throw new ProcessException(e);
      }
   }

   public void processRecord(ProcessRecord procRec) throws ProcessException {
      String soapResponse = null;
      int responseCode;            //http response code
      int timeout = 0; //default no timeout..

      try {
         char authType = this.authType.resolve(request).charValue(' ');

         // target-symbol, end-point-url and soap-envelope are read without a default, unlike the
         // other parameters, which fall back to "", null, ' ' or 0.
         String targetSymbol = this.targetSymbol.resolve(request).stringValue();
         String soapActionUri = this.soapActionUri.resolve(request).stringValue("");
         String endPointUrl = this.endPointUrl.resolve(request).stringValue();
         String proxy = this.proxy.resolve(request).stringValue(null);
         String replaceRules = this.replaceRules.resolve(request).stringValue("");
         timeout  = this.timeout.resolve(request).intValue(0);
         String envelope = this.envelope.resolve(request).stringValue();
         // Comment markers in the envelope become a CDATA section, so "<!-- CDATA_BEGIN -->x<!--
         // CDATA_END -->" is sent as "<![CDATA[x]]>".
         envelope = XString.replace(envelope, "<!-- CDATA_BEGIN -->", "<![CDATA[");
         envelope = XString.replace(envelope, "<!-- CDATA_END -->", "]]>" );
         String username = this.username.resolve(request).stringValue(null);
         String password = this.password.resolve(request).passwordValue(null);

         if (logger.LEVEL2 && usesMScript)
            logger.print("Process Parameters after resolving:  \n Auth.  Type     : " + authType +
                  " \n Proxy           : " + proxy +
                  " \n End Point URL   : " + endPointUrl +
                  " \n SOAP Action URI : " + soapActionUri +
                  " \n Replace         : " + replaceRules +
                  " \n Con Timeout     : " + timeout +
                  " \n User Name       : " + username +
                  " \n Password        : " + (password == null ? "" : "***") +
                  " \n Target Symbol   : " + targetSymbol +
                  " \n Envelope        : \n" + envelope
            );

         // Clearing the target first means that if the call fails or times out, the symbol is
         // empty rather than holding the value from an earlier record.
         request.getSymbolResolver().setValue(targetSymbol, "");

         String inlineProxy = null;

         if (proxy == null) {
            inlineProxy = XString.before(endPointUrl, "->", null);
            if (inlineProxy != null) {
               endPointUrl = XString.after(endPointUrl, "->").trim();
            }
         } else {
            inlineProxy = proxy;
         }

         PostMethod post = new PostMethod(endPointUrl);
         StringRequestEntity requestEntity = new StringRequestEntity(buildEnvelope(envelope, username, password), "text/xml", "utf-8");
         post.setRequestEntity(requestEntity);
         post.setRequestHeader("SOAPAction", soapActionUri);
         // Only auth-type '1' together with a set username adds the Basic header; with other auth
         // types, the only credentials sent are those buildEnvelope puts into the envelope.
         if ((authType == '1') && (username != null)) // basic auth
            post.setRequestHeader("Authorization", "Basic " + Base64.encodeBytes((username + ":" + password).getBytes()));
         
         HttpClient httpclient = new HttpClient();
         // The value is in milliseconds and bounds both connection setup and each socket read;
         // zero or less keeps the client defaults.
         if (timeout > 0) {
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
            httpclient.getHttpConnectionManager().getParams().setSoTimeout(timeout);
         }

         try {
            if (inlineProxy != null) {
               Utils.handleProxy(request, httpclient, inlineProxy, endPointUrl, logger);
            }

            if (logger.LEVEL1)
               logger.print(">>> SOAP MESSAGE SENT..");

            responseCode = httpclient.executeMethod(post);
            // Published before the status checks, so the code is available even when the call
            // fails below.
            request.getSymbolResolver().setValue("v:SoapResponseCode", responseCode + "");
            soapResponse = post.getResponseBodyAsString();

            // A 401 gets its own message, and any other status of 400 or above fails with a
            // generic one; both carry the response body.
            if (responseCode == 401)
               throw new IOException("Authorization Failed for SOAP Call.\n" +
                     "Http Response Code : " + responseCode + "\n" +
                     "Response: \n" +
                     soapResponse + "\n");


            if (responseCode >= 400)
               throw new IOException("SOAP Call Failed. \n" +
                     "Http Response Code : " + responseCode + "\n" +
                     "Response: \n" +
                     soapResponse + "\n");

            if (logger.LEVEL1)
               logger.print("<<< SOAP RESPONSE RECEIVED.");

         } finally {
            // Releasing in finally returns the connection even when executeMethod or a status
            // check throws.
            post.releaseConnection();
         }

         // Response dosyasinin basina XmlDeclaration geliyorsa sil
         soapResponse = XString.after(soapResponse, "?>");

         // Rules take the form "old|:|new" and are separated by "|::|", and they are applied left
         // to right: "a|:|b|::|c|:|d" replaces "a" by "b" and then "c" by "d".
         if (replaceRules.trim().length() > 0) {
            String[] rules = XString.split(replaceRules, "|::|");
            for (int i = 0; i < rules.length; i++) {
               String rule = rules[i];
               soapResponse = XString.replace(soapResponse, XString.before(rule, "|:|"), XString.after(rule, "|:|", ""));
            }
         }

         // The symbol receives the "<!-- #NO_ESCAPE -->" marker comment followed by the response
         // XML, so readers of the symbol see that prefix.
         request.getSymbolResolver().setValue(targetSymbol, "<!-- #NO_ESCAPE -->" + soapResponse);

         if (logger.LEVEL3)
            logger.print("Soap Message Response '" + targetSymbol + "'\n The Response : \n" + soapResponse);

      } catch (ConfigurationException e) {
         throw new ProcessException(e);
      } catch (IOException e) {
         // With a positive timeout, a connect or read timeout ends this record with completion
         // code 8 and leaves the target symbol empty; otherwise it fails the process.
         if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) { // socket timeout or connection establish timeout 
            if (timeout > 0) {
               setCompletionCode(8);
               return;
            }
         }
         throw new ProcessException(e);
      } catch (SymbolResolvingException e) {
         throw new ProcessException(e);
      }
   }

   /**
    * Nothing is held across records, so there is nothing to release.
    */
   public void finalizeProcess() throws ProcessException {
   }

   /**
    * Works like SOAPQueryDataService.buildEnvelope: with a username and password set, it fills the
    * ${...} placeholders with a fresh nonce, a creation time, an expiry five minutes later and a
    * digest; otherwise it returns the template unchanged.
    */
   private String buildEnvelope(String template, String username, String password) {
      if (username == null || username.length() == 0 || password == null || password.length() == 0)
         return template;
      byte[] nonce = Helper.createNonce();
      Calendar created = Calendar.getInstance();
      byte[] timestamp = Helper.decodeString(Helper.formatDate(created.getTime()));
      byte[] secret = Helper.decodeString(password);
      Calendar expires = (Calendar) created.clone();
      expires.add(Calendar.MINUTE, 5);
      XString xs = new XString(template);
      xs.replace("${username}", username);
      xs.replace("${nonce}", Helper.encodeBytes(nonce));
      xs.replace("${created}", Helper.formatDate(created.getTime()));
      xs.replace("${expires}", Helper.formatDate(expires.getTime()));
      xs.replace("${password}", Helper.computeDigest(secret, nonce, timestamp));
      return xs.s();
   }
}
