/*
 * Sends one plain-text email that carries a change-password link, using SMTP settings and mail
 * text from the security domain's "fpmail.*" config parameters. Parameters are resolved against
 * the request, a mail session is built, and the "{CHANGE_PASSWORD_LINK}" placeholder in the text
 * is replaced by the link. The message is then sent over an explicitly connected transport.
 */
package org.obsara.mmcomp.security;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.obsara.config.Config;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.mmcomp.mailer.SimpleAuthenticator;
import org.obsara.servlet.ObsaRaRequest;

public class ForgotPassword {

    /**
     * Encoding, mail and config parameter failures are rethrown as SecurityException.
     */
    protected static void sendMessage(ObsaRaRequest request, Config sdconfig, String email, String url)
    throws SecurityException, ConfigurationException {
        try {
            Session session = null;

            String smtpHost = sdconfig.getParameter("fpmail.smtp.host").resolve(request).stringValue();
            int smtpPort = sdconfig.getParameter("fpmail.smtp.port").resolve(request).intValue();
            String smtpUser = sdconfig.getParameter("fpmail.smtp.user").resolve(request).stringValue();
            // The password is read through passwordValue with a null default, and the sender falls
            // back to the SMTP user when "fpmail.smtp.from" is unset.
            String smtpPassword = sdconfig.getParameter("fpmail.smtp.password").resolve(request).passwordValue(null);
            String smtpFrom = sdconfig.getParameter("fpmail.smtp.from").resolve(request).stringValue(smtpUser);
            boolean smtpAuth = sdconfig.getParameter("fpmail.smtp.auth").resolve(request).booleanValue(false);

            Properties props = new Properties();
            props.put("mail.smtp.host",  smtpHost);
            props.put("mail.from", smtpFrom);
            props.put("mail.smtp.auth", String.valueOf(smtpAuth));

            // With auth on, the session gets an authenticator built from the same user and
            // password later used for connect.
            if (smtpAuth) {
                session = Session.getDefaultInstance(props, new SimpleAuthenticator(smtpUser, smtpPassword) );
            } else {
                session = Session.getDefaultInstance(props);
            }

            String subject = sdconfig.getParameter("fpmail.subject").resolve(request).stringValue();
            String body = sdconfig.getParameter("fpmail.mailtext").resolve(request).stringValue();
            String keyword = "{CHANGE_PASSWORD_LINK}";
            // Only the first placeholder is replaced, e.g. "Open {CHANGE_PASSWORD_LINK}" with url
            // U becomes "Open U"; a text lacking the placeholder is sent without the link.
            int i = body.indexOf(keyword);
            if (i > -1) {
                body = body.substring(0, i) + url + body.substring(i + keyword.length());
            }

            Transport trans = null;

            Message msg = new MimeMessage(session);
            InternetAddress [] toAddr = new InternetAddress[1];
            toAddr[0] = new InternetAddress(email);

            msg.setRecipients(Message.RecipientType.TO, toAddr);
            // The charset comes from the "_enc" request parameter, default "iso-8859-1", and is
            // used both for the "B" (base64) encoded subject and the body content type.
            String charset = request.getParameter("_enc", "iso-8859-1");
            msg.setSubject(MimeUtility.encodeText(subject, charset, "B"));
            msg.setSentDate(new Date());
            msg.setContent(body, "text/plain;charset=\""+charset+"\"");

            InternetAddress [] fromAddr = new InternetAddress[1];
            fromAddr[0] = new InternetAddress(smtpFrom);
            msg.setFrom(fromAddr[0]);
            // saveChanges updates the message headers from its content before sending.
            msg.saveChanges();

            trans = session.getTransport(toAddr[0]);
            // The port is only applied here, since it is not in the session properties; the
            // transport is closed only after a successful send.
            trans.connect(smtpHost, smtpPort, smtpUser, smtpPassword);
            trans.sendMessage(msg,toAddr);
            trans.close();
        } catch(UnsupportedEncodingException ex) {
            throw new SecurityException(ex);
        } catch(MessagingException ex) {
            throw new SecurityException(ex);
        } catch(ConfigParameterException ex) {
            throw new SecurityException(ex);
        }
    }

   
}
