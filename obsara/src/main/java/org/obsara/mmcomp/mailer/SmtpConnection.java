/*
 * Adapts configuration parameters to a JavaMail SMTP session. init stores the request and looks up
 * the host, port, user, password, from, auth and secure parameters. getSession and getFromUser
 * resolve those parameters against that request on every call, so init must run first.
 */
package org.obsara.mmcomp.mailer;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.obsara.config.Config;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

/**
 * The adapter for a SMTP connection
 */

public class SmtpConnection implements MailConnection {

  private ObsaRaRequest request;
  private ConfigParameter host;
  private ConfigParameter port;
  private ConfigParameter user;
  private ConfigParameter password;
  private ConfigParameter from;
  private ConfigParameter auth;
  private ConfigParameter secure;

  /**
   * Falls back to the user when from resolves to empty, and returns "" when resolving fails.
   */
  public String getFromUser() {
    try {
      String val = from.resolve(request).stringValue("");
      if ( val.length() == 0 ) {
        val = user.resolve(request).stringValue("");
      }
      return val;
    }
    catch (ConfigParameterException ex) {
      return "";
    }
  }

  public void init(ObsaRaRequest request, Config config)
      throws MailerException {
    this.request = request;
    try {
      host = config.getParameter("host");
      port = config.getParameter("port");
      user = config.getParameter("user");
      password = config.getParameter("password");
      from = config.getParameter("from");
      auth = config.getParameter("auth");
      secure = config.getParameter("secure");
    }
    catch (ConfigParameterException ex) {
      throw new MailerException(ex);
    }
  }

  public Session getSession(Logger logger) throws MailerException {
    try {

      String Host = host.resolve(request).stringValue();
      String Port = port.resolve(request).stringValue();
      String User = user.resolve(request).stringValue();
      String Password = password.resolve(request).passwordValue();
      String From = from.resolve(request).stringValue(User);
      boolean Auth = auth.resolve(request).booleanValue(false);
      boolean Secure = secure.resolve(request).booleanValue(false);

      // Level 2 logs the resolved settings, leaving out the password.
      if(logger.LEVEL2) {
        logger.printres("SMTP_PARAMETERS", new String[]{Host + "", Port + "", User + "", From + "", Auth + "", Secure + ""});
      }
      // validates the user as a mail address
      new InternetAddress(User);
      Session result = null;
      Properties props = new Properties();
      props.put("mail.transport.protocol", "smtp");
      props.put("mail.smtp.user", User);
      props.put("mail.smtp.host", Host);
      props.put("mail.smtp.port", Port + "");

      // From was resolved with User as its default; this also covers an explicitly empty value.
      if ( From == null || From.length() == 0 ) {
         From = User;
      }

      // Secure routes the connection through an SSL socket factory on the same port, with fallback
      // to plain sockets turned off.
      if(Secure) {
          final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
          props.setProperty("mail.smtp.socketFactory.class", SSL_FACTORY);
          props.setProperty("mail.smtp.socketFactory.fallback", "false");
          props.setProperty("mail.smtp.socketFactory.port", "" + Port);
      }
      props.put("mail.from", From);
      props.put("mail.smtp.auth", String.valueOf(Auth));
      // At logger level 3, JavaMail's debug output is switched on.
      if (logger.LEVEL3) {
        props.put("mail.debug", "true");
      }
      // With auth on, the session carries an authenticator built from the user and password;
      // otherwise no credentials are attached.
      if (Auth) {
        result = Session.getInstance(props, new SimpleAuthenticator(User, Password));
      }
      else {
        result = Session.getInstance(props);
      }
      return result;
    }
    catch (Exception ex) {
      throw new MailerException(ex);
    }
  }
}
