/*
 * Runs a SOAP call as a data source and places the response XML into an ADOM. doService checks the
 * "mor.XMLServices" licence, clears the ADOM and calls execute. execute resolves the data source
 * parameters against the request, optionally routes through a named proxy and posts the envelope.
 * It then applies text replace rules to the response and stores it with setXmlExplicit, and it
 * publishes the HTTP status code in the request symbol "v:SoapResponseCode". Failures surface as
 * ADOMException, which doService wraps in ServiceException, except for timeouts when a positive
 * timeout is configured.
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
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMException;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.XString;

public class SOAPQueryDataService implements DataService {

   /**
    * A missing licence and any ADOM error from execute are both wrapped as ServiceException, the
    * only checked exception this method declares.
    */
   public void doService(ADOM adom, DataServiceContext context) throws ServiceException {
      try {
         if (!LicenceManager.getInstance().isLicenceValid("mor.XMLServices", context.getRequest()))
            throw new XMLServicesException("NO_LICENCE_AVAILABLE", new String[]{"mor.XMLServices"}, null);

         adom.clear();
         execute(adom, context.getRequest(), context.getDataSourceConfig(), context.logger);
      } catch (XMLServicesException e) {
         throw new ServiceException(e);
      } catch (ADOMException e) {
         throw new ServiceException(e);
      }
   }


   /**
    * Every parameter is resolved against the request on each call, so values written with request
    * symbols can differ from call to call.
    */
   public void execute(ADOM adom, ObsaRaRequest request, DataSourceConfig dsConfig, Logger logger) throws ADOMException {

      if (logger.LEVEL1)
         logger.print("Debugging " + dsConfig.getName());

      String soapResponse = null;
      adom.clear();
      // Resetting the explicit XML first means an early return on timeout leaves the ADOM empty
      // rather than holding an earlier response.
      adom.setXmlExplicit(null);

      // Declared outside the try block because the IOException handler reads it to decide whether
      // a timeout is tolerated.
      int timeout = 0;
      int responseCode;            //http response code

      try {
         String username = dsConfig.getParameter("username").resolve(request).stringValue(null);
         // The password is read with passwordValue, and the level 2 log below prints only "***"
         // for it.
         String password = dsConfig.getParameter("password").resolve(request).passwordValue(null);

         char authType = dsConfig.getParameter("auth-type").resolve(request).charValue(' ');
         String endPointUrl = dsConfig.getParameter("end-point-url").resolve(request).stringValue("");
         String proxy = dsConfig.getParameter("proxy").resolve(request).stringValue(null);
         String soapActionUri = dsConfig.getParameter("soap-action-uri").resolve(request).stringValue("");
         String envelope = dsConfig.getParameter("soap-envelope").resolve(request).stringValue("");
         String replaceRules = dsConfig.getParameter("replace").resolve(request).stringValue("");
               timeout      = dsConfig.getParameter("timeout").resolve(request).intValue(0);

         if (logger.LEVEL2)
            logger.print("Process Parameters after resolving:  \n Auth. Type      : " + authType +
                  " \n Proxy           : " + proxy +
                  " \n End Point URL   : " + endPointUrl +
                  " \n SOAP Action URI : " + soapActionUri +
                  " \n Replace          : " + replaceRules +
                  " \n User Name       : " + username +
                  " \n Password        : " + (password == null ? "" : "***") +
                  " \n Envelope        : \n" + envelope
            );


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
         // The body is the envelope after buildEnvelope fills any security placeholders, sent as
         // UTF-8 text/xml.
         StringRequestEntity requestEntity = new StringRequestEntity(buildEnvelope(envelope, username, password), "text/xml", "utf-8");
         post.setRequestEntity(requestEntity);
         post.setRequestHeader("SOAPAction", soapActionUri);
         // Basic credentials are added whenever a username is set, without regard to auth-type.
         if (username != null)
            post.setRequestHeader("Authorization", "Basic " + Base64.encodeBytes((username + ":" + password).getBytes()));
         HttpClient httpclient = new HttpClient();
         // HttpClient timeouts are in milliseconds; the same value bounds both connection setup
         // and each socket read, and zero or less keeps the client defaults.
         if (timeout > 0) {
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
            httpclient.getHttpConnectionManager().getParams().setSoTimeout(timeout);
         }

         try {
            if (inlineProxy != null) {
               Utils.handleProxy(request, httpclient, inlineProxy, endPointUrl, logger);
            }

            if (logger.LEVEL1)
               logger.print(">>> SOAP MESSAGE SENT...");

            responseCode = httpclient.executeMethod(post);
            // The code is published before the status checks, so it is visible to the request even
            // when the call fails.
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

         // Remove Xml Declaration in file beginning
         soapResponse = XString.after(soapResponse, "?>");

         // Rules take the form "old|:|new" and are separated by "|::|": with "a|:|b|::|c|:|d", "a"
         // is replaced by "b" and then "c" by "d", in that order. A rule without "|:|" gets an
         // empty replacement.
         if (replaceRules.trim().length() > 0) {
            String[] rules = XString.split(replaceRules, "|::|");
            for (int i = 0; i < rules.length; i++) {
               String rule = rules[i];
               soapResponse = XString.replace(soapResponse, XString.before(rule, "|:|"), XString.after(rule, "|:|", ""));
            }
         }

         if (logger.LEVEL3)
            logger.print("Soap Message Response: \n" + soapResponse);

         adom.setXmlExplicit(soapResponse);

      } catch (IOException e) {
         // With a positive timeout, a connect or read timeout returns the ADOM empty, as cleared
         // above, instead of failing; without one, the timeout is rethrown like any other I/O
         // error.
         if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) { // socket timeout or connection establish timeout 
            if (timeout > 0) {  // if timeout explicitly specified
               return;   // return an empty result set, but do not signal an exception. 
            }
         }

         throw new ADOMException(e);
      } catch (Exception e) {
         throw new ADOMException(e);
      }
   }

   /**
    * Fills placeholders in the template: ${username}, ${nonce} with an encoded fresh nonce,
    * ${created} with the current time, ${expires} five minutes later, and ${password} with a
    * digest Helper computes from password, nonce and creation time. When username or password is
    * null or empty, the template is returned untouched, placeholders included.
    */
   private String buildEnvelope(String template, String username, String password) {
      if (username == null || username.length() == 0 || password == null || password.length() == 0)
         return template;
      byte[] nonce = Helper.createNonce();
      Calendar created = Calendar.getInstance();
      // The timestamp bytes come from the same formatted creation time that is written into
      // ${created}, so the digest and the envelope use one value.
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
