package org.obsara.mmcomp.mailer;

import javax.mail.Session;

import org.obsara.config.Config;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

/**
 * The interface to be implemented by any adapter between obsara and an SMTP client.<br>
 *   
 */

public interface MailConnection {

  /**
   * Called once with the configuration before getSession or getFromUser.
   */
  public void init(ObsaRaRequest mmrequest, Config config) throws MailerException;
  public Session getSession(Logger logger) throws MailerException;
  public String getFromUser();
}
