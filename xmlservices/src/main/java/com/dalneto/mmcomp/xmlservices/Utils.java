/*
 * Configures an HttpClient to send through a proxy that a "proxyConfig" configuration defines
 * under the caller's proxy name. The proxy's host and port are required and its credentials are
 * optional. An https endpoint also gets a host setting and a Digest-then-Basic preference for
 * proxy authentication.
 */
package com.dalneto.mmcomp.xmlservices;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigurationException;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

public class Utils {
   public static void handleProxy(ObsaRaRequest request,
                                  HttpClient client,
                                  String proxyName,
                                  String endPointUrl, Logger logger) throws ConfigurationException {
      // An unknown proxy name fails with PROXY_CONFIG_MISSING before the client is changed.
      Config proxyConfig = ConfigManager.getConfig("proxyConfig", proxyName);
      if (proxyConfig == null)
         throw new ConfigurationException("PROXY_CONFIG_MISSING", new String[]{proxyName}, null);

      String host = proxyConfig.getParameter("host").resolve(request).stringValue();
      int port = proxyConfig.getParameter("port").resolve(request).intValue();
      String user = proxyConfig.getParameter("user").resolve(request).stringValue(null);
      String password = proxyConfig.getParameter("password").resolve(request).passwordValue(null);


      client.getHostConfiguration().setProxy(host, port);
      // For https, the host configuration is pointed at the proxy with the https protocol, and the
      // scheme priority makes Digest be tried before Basic.
      if (endPointUrl.startsWith("https://")) {
         client.getHostConfiguration().setHost(host, port, "https");
         List proxAuthPrefList = new ArrayList(2);
         proxAuthPrefList.add("Digest");
         proxAuthPrefList.add("Basic");
         client.getParams().setParameter("http.auth.scheme-priority", proxAuthPrefList);
      }

      if (logger.LEVEL2)
         logger.print("Proxy host : " + host + " port : " + port);

      // Credentials are registered only when a user is set, scoped to this proxy host and port;
      // the password may be null.
      if (user != null) {
         AuthScope authscope = new AuthScope(host, port);
         UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);
         client.getState().setProxyCredentials(authscope, credentials);

         if (logger.LEVEL2)
            logger.print("Proxy credentials; user : " + user + " password : " + "***");
      }
   }
}
