package com.dalneto.mmcomp.mailer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.obsara.cache.XslTransformer;
import org.obsara.log.Logger;
import org.obsara.mmcomp.mailer.MailAddress;
import org.obsara.mmcomp.mailer.MailEntry;
import org.obsara.mmcomp.mailer.MailLogger;
import org.obsara.mmcomp.mailer.MailTask;
import org.obsara.mmcomp.mailer.Utils;
import org.obsara.util.XString;

/**
 * this class prepares an HTML MIME message (with optional attachments) using provided mail entry params and 
 * sends the mail to the recipients through the given transport.
 * The HTML comes from the entry's template object: an XSL transformer is applied to the entry's xml,
 * an HTML page file is sent as it is; without a template the message itself is the HTML.
 * Beside a template, a message goes along as the plain text alternative.
 */

public class HTMLMailSender {

  public static int send (Session ses, Transport trans,  
                          MailTask mtask, MailEntry me,
                          String caller) throws Exception { 

    String charset = mtask.getCharset();    
    Logger logger = mtask.getLogger();
    MailLogger mlogger = mtask.getMailLogger();

    Message msg = new MimeMessage(ses);

    MailAddress to = new MailAddress(me.to);
    MailAddress cc = new MailAddress(me.cc);
    MailAddress bcc = new MailAddress(me.bcc);

    if(me.subject != null) msg.setSubject(MimeUtility.encodeText(me.subject,charset,"B"));
    msg.setSentDate(new Date());

    String html;
    if(me.object instanceof XslTransformer) html = ((XslTransformer)me.object).transform(me.xml);
    else if(me.object instanceof File)      html = readFile((File)me.object, charset);
    else                                    html = me.message;

    String htmlType = "text/html;charset=\""+charset+"\"";
    Multipart alternative = null;
    if(me.object != null && me.message != null) {
      alternative = new MimeMultipart("alternative");
      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(me.message, charset);
      alternative.addBodyPart(textPart);
      MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setContent(html, htmlType);
      alternative.addBodyPart(htmlPart);
    }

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

       for(int i=0; i<me.attachs.length; i++) {
         String an = me.attachs[i].name;
         File f = me.attachs[i].file;

         DataSource source = new FileDataSource(f);
         DataHandler handler = new DataHandler(source);

         if(an.length() == 0) an = f.getName();
  
         messageBodyPart = new MimeBodyPart();
         messageBodyPart.setDataHandler(handler);
         messageBodyPart.setFileName(an);
         multipart.addBodyPart(messageBodyPart);
       }
       msg.setContent(multipart);
     }

     try {
       if(me.from.length()>0) {
         String person = XString.before(me.from, '<', "").trim();
         String fromAddr = XString.after(me.from, '<');
         fromAddr = XString.before(fromAddr, '>');

         if(person.length()>0) msg.setFrom(new InternetAddress(fromAddr, person, charset));
         else                  msg.setFrom(new InternetAddress(fromAddr));
       }
       if(to.hasValidAddress())  msg.setRecipients(Message.RecipientType.TO, to.getAddresses());
       if(cc.hasValidAddress())  msg.setRecipients(Message.RecipientType.CC, cc.getAddresses());
       if(bcc.hasValidAddress()) msg.setRecipients(Message.RecipientType.BCC, bcc.getAddresses());

       if(to.hasValidAddress()) trans.sendMessage(msg, to.getAddresses());     
       Utils.report(mtask, to, mlogger, logger);
       if(cc.hasValidAddress()) trans.sendMessage(msg, cc.getAddresses());
       Utils.report(mtask, cc, mlogger, logger);
       if(bcc.hasValidAddress()) trans.sendMessage(msg, bcc.getAddresses());
       Utils.report(mtask, bcc, mlogger, logger);

       int invalidsCnt = to.getInvalids().length + cc.getInvalids().length + bcc.getInvalids().length;  
       boolean oneValidAddr = to.hasValidAddress() || cc.hasValidAddress() || bcc.hasValidAddress();  

       if(invalidsCnt > 0) return oneValidAddr ? 4 : 8;  //sth went wrong - screen errors
       else return 0;
     }
     catch(MessagingException ex) {  //if the address from invalid 
       if(mlogger != null) mlogger.print("Invalid address "+ex.getMessage());
       if(logger.LEVEL1) logger.print("Invalid address "+ex.getMessage());
       return 12;
     }
  }

  // the HTML page file, read in the mail charset
  private static String readFile(File f, String charset) throws Exception {
    StringBuffer sb = new StringBuffer((int)f.length());
    Reader r = new InputStreamReader(new FileInputStream(f), charset);
    try {
      char[] buf = new char[4096];
      int n;
      while((n = r.read(buf)) > 0) sb.append(buf, 0, n);
    }
    finally {
      r.close();
    }
    return sb.toString();
  }

}
