package org.obsara.mmcomp.mailer;

import javax.mail.Session;
import javax.mail.Transport;

import org.obsara.log.Logger;

/**
 * Sends the entries of a mail task in the calling thread over a single transport.
 */

public class ForegroundMailer {

  /**
   * Loops until the task is marked complete and no entry is left; while entries are still being
   * added, a null entry just loops again.
   */
  public static void send(Session ses, MailTask mtask,  Logger logger) throws Exception {
    Transport trans = ses.getTransport();
    trans.connect();
    while( true ) {
      boolean listComplete = mtask.getEntriesComplete();
      MailEntry me = mtask.getNextEntryToProcess();
      if ( me == null && listComplete == true ) {
        break;
      }

      try {
        // HTML tasks are skipped entry by entry, so every entry is consumed and only logged.
        if (mtask.getHtmlMail()) {
          // HTML mail is not supported here
          if ( logger.LEVEL1 ) {
            logger.printres("HTML_MAILER_UNAVAILABLE");
          }
          continue;
        }
        else {
          TextMailSender.send(ses, trans, mtask, me, "Foreground Mailer");
        }
      }
      catch (Exception e) {
        // The transport is closed before the exception is rethrown, so a failed send never leaves
        // the connection open.
        try {
          if ( trans != null )
            trans.close();
        }
        catch( Exception ignore){
        }
        e.printStackTrace();
        throw e;
      }
    } // while ( true )
    trans.close();
  } // send
}
