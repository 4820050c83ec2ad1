/*
 * Sends one plain-text mail, with optional attachments, for each processed record over a single
 * transport connection. prepare must run first: it obtains the mail connection and session through
 * Utils, reads the unresolved mail parameters, creates the shared MailTask with the request's
 * charset, and connects the transport. processRecord resolves the parameters against the request
 * for each record, builds a numbered MailEntry and hands it to TextMailSender. It then stores the
 * returned status code in the symbol named by sendStatusSym. finalizeProcess marks the task's
 * entries complete and closes the transport.
 */
package org.obsara.mmcomp.mailer;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigurationException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

/** 
 * Send text emails, with optional attachments, in foreground mode.
 *
 **/

public class TextMailProcess extends org.obsara.process.Process {
  /**
   * Shared with TextMailSender, which reads the charset and loggers from it; it stays null until
   * prepare reaches it, so processRecord's catch and finalizeProcess test it first.
   */
  MailTask mtask = null;

  /**
   * Kept unresolved so that every record resolves them again against the current request.
   */
  private ConfigParameter to;
  private ConfigParameter cc;
  private ConfigParameter bcc;
  private ConfigParameter subject;
  private ConfigParameter message;
  private ConfigParameter attachs;

  /**
   * Symbol that receives each record's send status; when unset it defaults to "f:SEND_STATUS".
   */
  private String sendStatusSym = null;

  private int tQ = 0;
  /**
   * Pre-incremented per entry, so the first mail gets 1.
   */
  private int seqnr = 0;

  /**
   * Computed once in prepare and used only to decide whether the resolved values are worth
   * logging.
   */
  private boolean hasVars;

  /**
   * The session and transport are opened once in prepare and reused for every record.
   */
  private MailConnection mconn = null;
  private Session ses = null;
  private Transport trans = null;

  //start of process..start mail connection..get mail config 
  public void prepare () throws ProcessException {
    if(logger.LEVEL1) logger.printres("*PROCESS_STARTED", callDef.getStepName());
    try {
      mconn = Utils.getMailConnection(processConfig, request);
      ses = mconn.getSession(logger);

      //get mail config paramters  
      to = processConfig.getParameter("to");
      cc = processConfig.getParameter("cc");
      bcc = processConfig.getParameter("bcc");
      subject = processConfig.getParameter("subject");
      message = processConfig.getParameter("message");
      attachs = processConfig.getParameter("attachs");

      // Resolved once here, unlike the mail fields, so all records write to the same symbol.
      sendStatusSym = processConfig.getParameter("sendStatusSym").resolve(request).stringValue("f:SEND_STATUS");

      //mail task    
      mtask = new MailTask();
      mtask.setLogger(logger);

      if(logger.LEVEL2) {
        logger.printres("*PROCESS_PARAMETERS_LINE");
        logger.printres("TEXT_MAIL_PROCESS_PARAMETERS", new String [] { to+"", cc+"", bcc+"", subject+"", attachs+"" });
      }
      hasVars = to.hasMScript() || cc.hasMScript() || bcc.hasMScript() || subject.hasMScript() || message.hasMScript() || attachs.hasMScript();

      // The "_enc" request parameter picks the charset used for the encoded subject and the text
      // body, with utf-8 as the default.
      String charset = request.getParameter("_enc", "utf-8");

      mtask.setCharset(charset);

      trans = ses.getTransport();
      // Connecting here lets each record's send reuse the open connection instead of reconnecting.
      trans.connect();

    }
    catch(ConfigurationException ex) {
      if(logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
      throw new ProcessException(ex);
    }
    catch(MailerException ex) {
      if(logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
      throw new ProcessException(ex);
    }
    catch(NoSuchProviderException ex) {
      if(logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
      throw new ProcessException(ex);
    }
    catch(MessagingException ex) {
      if(logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
      throw new ProcessException(ex);
    }
  }

  //start of each record..get mail text+to+cc+bcc  
  public void processRecord (ProcessRecord prec) throws ProcessException {
    if(logger.LEVEL2) logger.printres("*PROCESSING_RECORD", "" + prec.getIndex());
    try {
      // A parameter with no value resolves to "", and deliver then treats it as a list with no
      // valid address.
      String To = to.resolve(request).stringValue("");
      String Cc = cc.resolve(request).stringValue("");
      String Bcc = bcc.resolve(request).stringValue("");
      String Subject = subject.resolve(request).stringValue("");
      String Message = message.resolve(request).stringValue("");
      String Attachs = attachs.resolve(request).stringValue("");

      if(hasVars && logger.LEVEL3) {
        logger.printres("*PROCESS_PARAMETERS_LINE_RESOLVED");
        logger.printres("TEXT_MAIL_PROCESS_PARAMETERS", new String [] { To, Cc, Bcc, Subject, Attachs });
      }

      //process attachments  
      Attachment [] attachments = org.obsara.mmcomp.mailer.Attachment.getAttachments(request, prec, Attachs);

      //create a mail entry object   

      MailEntry me = new MailEntry();
      me.seqnr = ++seqnr;
      // The sender comes from the connection; deliver splits a value like "Name <addr>" into
      // personal name and address.
      me.from = mconn.getFromUser();
      me.to = To;
      me.cc = Cc;
      me.bcc = Bcc;
      me.subject = Subject;
      me.message = Message;
      me.attachs = attachments;

      //send mail         
      int rc = send(me);
      // The code from TextMailSender.deliver is stored as text: "0" when all were sent, "4" when
      // some addresses were invalid, "8" when none were valid, "12" when sending failed.
      request.getSymbolResolver().setValue(sendStatusSym, rc+"");
    }
    catch (Exception ex) {
      // Marks the task complete before rethrowing, so an error on one record still closes the
      // task.
      if(mtask != null) mtask.setEntriesComplete();
      if(logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
      throw new ProcessException(ex);
    }
  }

  //send message..returns the send status code
  private int send (MailEntry me) throws Exception {
    return org.obsara.mmcomp.mailer.TextMailSender.send(ses, trans, mtask, me, "Foreground Mailer"); 
  }

  public void finalizeProcess () throws ProcessException {
    if(mtask != null) {
      mtask.setEntriesComplete();

      // Codes above 8 clear the task's entries and return early; a code of exactly 8 still
      // proceeds to finalizing.
      if(this.getCompletionCode() > 8) {      //screen errors
        mtask.clear();
        return;
      }
    }
    if(logger.LEVEL2) logger.printres("*PROCESS_FINALIZING", callDef.getStepName());

    try {
      // trans stays null when prepare failed before getting the transport.
      if(trans != null) trans.close();
    }
    catch (Exception ex) {
      if(logger.LEVEL1) logger.printres("*EXCEPTION_OCCURED", ex.getMessage());
      throw new ProcessException(ex);
    }
  }

}
