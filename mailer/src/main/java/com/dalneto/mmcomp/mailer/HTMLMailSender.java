package com.dalneto.mmcomp.mailer;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.obsara.cache.XslTransformer;
import org.obsara.mmcomp.mailer.MailEntry;
import org.obsara.mmcomp.mailer.MailTask;
import org.obsara.mmcomp.mailer.TextMailSender;

/**
 * this class prepares an HTML MIME message (with optional attachments) using provided mail entry params and 
 * sends the mail to the recipients through the given transport.
 * The HTML comes from the entry's template object: an XSL transformer is applied to the entry's xml,
 * an HTML page file is sent as it is; without a template the message itself is the HTML.
 * Beside a template, a message goes along as the plain text alternative.
 */

public class HTMLMailSender {

  /**
   * Returns the status from TextMailSender.deliver: the tests expect 0 when every recipient was
   * sent and 4 when one address was invalid.
   */
  public static int send (Session ses, Transport trans,  
                          MailTask mtask, MailEntry me,
                          String caller) throws Exception { 

    String charset = mtask.getCharset();    

    Message msg = new MimeMessage(ses);

    // The subject is B-encoded in the task charset so non-ASCII text survives in the header; a
    // null subject leaves the header unset.
    if(me.subject != null) msg.setSubject(MimeUtility.encodeText(me.subject,charset,"B"));
    msg.setSentDate(new Date());

    String html;
    // A page file is decoded with the task charset, so it must be stored in that charset.
    if(me.object instanceof XslTransformer) html = ((XslTransformer)me.object).transform(me.xml);
    else if(me.object instanceof File)      html = new String(Files.readAllBytes(((File)me.object).toPath()), charset);
    else                                    html = me.message;

    // The charset is quoted inside the content type of every HTML part.
    String htmlType = "text/html;charset=\""+charset+"\"";
    Multipart alternative = null;
    // Both a template and a message are needed for the alternative. The text part goes first and
    // the HTML last, because mail clients prefer the last alternative they can show.
    if(me.object != null && me.message != null) {
      alternative = new MimeMultipart("alternative");
      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(me.message, charset);
      alternative.addBodyPart(textPart);
      MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setContent(html, htmlType);
      alternative.addBodyPart(htmlPart);
    }

    // Without attachments the HTML or the alternative is the whole message. With attachments it
    // becomes the first part of a mixed multipart, and the attachments follow it.
    if(me.attachs == null || me.attachs.length == 0) {
      if(alternative != null) msg.setContent(alternative);
      else                    msg.setContent(html, htmlType);
    }
    else {
       Multipart multipart = new MimeMultipart();
       MimeBodyPart messageBodyPart = new MimeBodyPart();
       if(alternative != null) messageBodyPart.setContent(alternative);
       else                    messageBodyPart.setContent(html, htmlType);
       multipart.addBodyPart(messageBodyPart);
       TextMailSender.addAttachments(multipart, me);
       msg.setContent(multipart);
     }
     return TextMailSender.deliver(msg, trans, mtask, me);
  }

}
