package org.obsara.mmcomp.mailer;

/**
 * The type used to keep data required to send text email
 */

public class MailEntry {
  /**
   * Fields are filled directly by MailTask.addEntry; no field is checked.
   */
  public int seqnr;
  public String from;
  public String to;
  public String cc;
  public String bcc;
  public String subject;
  public String message;
  public String xml;
  public Attachment[] attachs;
  public String template;
  public String alternate;
  public Object object;

}
