package org.obsara.mmcomp.mailer;

import java.io.File;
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

import org.obsara.log.Logger;
import org.obsara.util.XString;

/**
 * this class prepares a text MIME message (with optional attachments) using provided mail entry params and 
 * sends the mail to the recipients through the given transport.
 */

public class TextMailSender {

  public static int send (Session ses, Transport trans,  
                          MailTask mtask, MailEntry me,
                          String caller) throws Exception { 

    String charset = mtask.getCharset();    

    Message msg = new MimeMessage(ses);

    msg.setSubject(MimeUtility.encodeText(me.subject,charset,"B"));
    msg.setSentDate(new Date());

    if(me.attachs == null || me.attachs.length == 0) {
      msg.setContent(me.message, "text/plain;charset=\""+charset+"\"");
    }
    else {
       Multipart multipart = new MimeMultipart();
       MimeBodyPart messageBodyPart = new MimeBodyPart();
       messageBodyPart.setText(me.message, charset);
       multipart.addBodyPart(messageBodyPart);
       addAttachments(multipart, me);
       msg.setContent(multipart);
     }
     return deliver(msg, trans, mtask, me);
  }

  /**
   * adds the entry's attachments to the multipart, each under its name or the file's name.
   */
  public static void addAttachments(Multipart multipart, MailEntry me) throws MessagingException {
       for(int i=0; i<me.attachs.length; i++) {
	 String an = me.attachs[i].name;
         File f = me.attachs[i].file;

         DataSource source = new FileDataSource(f);
         DataHandler handler = new DataHandler(source);

         if(an.length() == 0) an = f.getName();
  
         MimeBodyPart messageBodyPart = new MimeBodyPart();
         messageBodyPart.setDataHandler(handler);
         messageBodyPart.setFileName(an);
         multipart.addBodyPart(messageBodyPart);
       }
  }

  /**
   * sets the sender and the recipients of the built message, sends it to each valid address
   * and reports the invalid ones; returns 0, 4 (some addresses invalid), 8 (none valid)
   * or 12 (the message could not be sent).
   */
  public static int deliver(Message msg, Transport trans, MailTask mtask, MailEntry me) throws Exception {
     String charset = mtask.getCharset();
     Logger logger = mtask.getLogger();
     MailLogger mlogger = mtask.getMailLogger();

     MailAddress to = new MailAddress(me.to);
     MailAddress cc = new MailAddress(me.cc);
     MailAddress bcc = new MailAddress(me.bcc);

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

}
