/*
 * Sends one HTTP request, GET or POST, to a URL with an optional query string and returns the XML
 * response body re-serialized as a string. It authenticates either by signing through an OAuth
 * consumer or with a Basic Authorization header. Both public methods build the URL the same way,
 * pick the verb from methodCode, connect, and hand the response stream to readXml. withOAuth needs
 * oauthParams, and on its first call it trades the verifier for an access token through the
 * provider before signing.
 */
package com.dalneto.mmcomp.xmlservices;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

import org.w3c.dom.Document;

import java.net.HttpURLConnection;

public class RestServiceRequest {
   private String url;
   private String methodCode;
   private String username;
   private String password;
   private String query;
   private String verifier;
   private OAuthParameters oauthParams;  // OAuth related

   public RestServiceRequest(String url, String methodCode, String username, String password, String query, String verifier, OAuthParameters oauthParams) {
      this.url = url;
      this.methodCode = methodCode;
      this.username = username;
      this.password = password;
      this.query = query;
      this.verifier = verifier;
      this.oauthParams = oauthParams;
   }

   /**
    * Throws when oauthParams is null so the caller can start authorization again; otherwise it
    * signs the request with the consumer held in oauthParams.
    */
   public String withOAuth() throws Exception {
      if (oauthParams == null)
         throw new Exception("Re-Authentication Required");
      // A methodCode beginning with "2" selects POST and anything else selects GET; for example
      // "21" posts and "10" gets.
      boolean request_method_post = methodCode.startsWith("2");
      boolean isFirstCall = oauthParams.isFirst();
      OAuthConsumer consumer = (OAuthConsumer) oauthParams.getConsumer();
      // Only the first call exchanges the verifier for an access token; later calls reuse the
      // consumer as it is.
      if (isFirstCall) {
         OAuthProvider provider = (OAuthProvider) oauthParams.getProvider();
         provider.retrieveAccessToken(verifier);
      }
      String requestUrl = url;
      if (!query.equalsIgnoreCase("")) {
             if (!url.endsWith("?") && !query.startsWith("?")) {
                requestUrl = url + "?" + query;
             } else {
                requestUrl = url + query;
             }
          }

      //now use the consumer. the consumer will have retrieved token & token secret and therefore can be reused
      HttpURLConnection request = (HttpURLConnection) new URL(requestUrl).openConnection();
      if (request_method_post)
         request.setRequestMethod("POST");
      else
         request.setRequestMethod("GET");
      // Signing adds the OAuth header to the connection, so it must come after the method is set
      // and before connect sends the request.
      consumer.sign(request);
      request.connect();

      return readXml(request.getInputStream());
   }

   public String withBasic() throws Exception{
      boolean request_method_post = methodCode.startsWith("2");
      String requestUrl = url;
      if (!query.equalsIgnoreCase("")) {
             if (!url.endsWith("?") && !query.startsWith("?")) {
                requestUrl = url + "?" + query;
             } else {
                requestUrl = url + query;
             }
          }

      HttpURLConnection request = (HttpURLConnection) new URL(requestUrl).openConnection();
      if (request_method_post)
         request.setRequestMethod("POST");
      else
         request.setRequestMethod("GET");
      // The header is sent only when both username and password are set; otherwise the request
      // goes out without credentials.
      if (username != null && password != null) {
         request.setRequestProperty("Authorization", "Basic " + org.obsara.util.Base64.encode((username + ":" + password).getBytes()));
      }
      request.connect();

      return readXml(request.getInputStream());
   }

    /**
     * Parses the stream into a DOM and writes it back out without the XML declaration; a body that
     * is not XML fails in parse with an exception.
     */
    private String readXml(InputStream is) throws Exception{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities of the remote response
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Also skips loading an external DTD, so a DOCTYPE reference does not trigger a fetch
        // during parse.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(is);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
