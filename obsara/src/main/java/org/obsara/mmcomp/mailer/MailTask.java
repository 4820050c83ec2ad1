/*
 * Holds a queue of mail entries together with the sending options. Producers add entries and a
 * sender takes them in order. Entries are handed out by index, so the list keeps every entry. A
 * sender stops once no entry is left and setEntriesComplete has been called. An optional pause
 * setting throttles hand-out by blocking after a number of messages.
 */
package org.obsara.mmcomp.mailer;

import java.util.LinkedList;

import org.obsara.log.Logger;
import org.obsara.util.XString;

/**
 * Get SMTP required parameters and email entries to send.
 */

public class MailTask {
  private String protocol = null;
  private String host = null;
  private String user = null;
  private String from = null;
  private String password = null;
  private int port = 25;
  private boolean authRequired = false;
  private boolean secure = false;
  private LinkedList mel  = null;
  //
  private int entryIndex = -1;
  private int cnt = 0; // messages handed out since the last pause
  //
  private boolean entriesComplete = false;
  private boolean htmlMail = false;
  private String charset = "iso-8859-1";
  /**
   * Both stay -1 until setPauseSettings parses a pause(count,seconds) clause; a count of -1
   * disables pausing.
   */
  private int pauseCount = -1;
  private int pauseDuration = -1;
  //
  private Logger logger = null;
  private MailLogger mlogger = null;
  private int sentQty = 0;

  public MailTask() throws MailerException {
    mel = new LinkedList();
  }

  public void setMailLogger(MailLogger mlogger) {
    this.mlogger = mlogger;
  }

  public MailLogger getMailLogger() {
    return mlogger;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public Logger getLogger(){
    return logger;
  }

  /**
   * Increments and then returns, so the first call gives 1 and each call gets a distinct number.
   */
  public synchronized int getSendQty() {
    return ++sentQty; // starts at 1
  }

  public void addEntry(int seqnr,
                       String from,
                       String to,
                       String cc,
                       String bcc,
                       String subject,
                       String message,
                       Attachment[] attachs,
                       Object object)
   {
    MailEntry me = new MailEntry();
    me.seqnr = seqnr;
    me.from = from;
    me.to = to;
    me.cc = cc;
    me.bcc = bcc;
    me.subject = subject;
    me.message = message;
    me.attachs = attachs;
    me.object = object;
    synchronized (this) {
      mel.addLast(me);
    }
  }

  public void addEntry(MailEntry me) {
    synchronized (this) {
      mel.addLast(me);
    }
  }

  public void clear() {
    synchronized (this) {
      mel.clear();
    }
  }

  public void setHtmlMail(boolean value) {
    htmlMail = value;
  }

  public boolean getHtmlMail() {
    return htmlMail;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public String getCharset() {
    return charset;
  }

  public void setEntriesComplete() {
    synchronized (this) {
      entriesComplete = true;
    }
  }

  public boolean getEntriesComplete() {
    return entriesComplete;
  }

  /**
   * Before handing out an entry, checks the count since the last pause. With pauseCount 2, the
   * fourth call finds cnt at 3 and first spins for pauseDuration seconds, so pauses fall after
   * every pauseCount+1 entries. The wait runs while holding the lock, so adders are blocked too.
   * Returns null once every added entry has been handed out, even if more may still arrive.
   */
  public MailEntry getNextEntryToProcess() {
    synchronized (this) {
      if (pauseCount != -1) {
        if (cnt > pauseCount) {
          cnt = 0; //if pause, restart count from zero
          boolean timePassed = false;
          long startTime = System.currentTimeMillis();
          long pauseMillis = pauseDuration;
          pauseMillis *= 1000;
          // busy wait until the pause duration has elapsed
          while (timePassed == false) {
            long now = System.currentTimeMillis();
            if (now - startTime > pauseMillis) timePassed = true;
          }
        }
      }
      if ((entryIndex + 1) < mel.size()) {
        entryIndex++;
        cnt++;
        return (MailEntry) mel.get(entryIndex);
      }
      else {
        return null;
      }
    }
  }


  /**
   * pause may be 'pause(pausecount,duration_seconds)
   * pausecount qty of mail between a pause
   * duration_seconds qty of seconds for each pause
   */

  public String setPauseSettings(String str) {
    // Example: "text pause(10,5) rest" returns "text " and sets pauseCount 10 and pauseDuration 5.
    // Everything from the clause on is dropped. Without a closing ')', the prefix is returned and
    // the settings stay unchanged. Parse errors are ignored.
    int index = str.indexOf("pause(");
    if (index == -1) return str;
    String retval = str.substring(0, index);
    String pauseArgs = new String(str.substring(index + 6));
    index = pauseArgs.indexOf(')');
    if (index == -1) return retval;
    pauseArgs = pauseArgs.substring(0, index);
    try {
      pauseCount = Integer.parseInt(XString.before(pauseArgs, ',', null));
      pauseDuration = Integer.parseInt(XString.after(pauseArgs, ',', null));
    }
    catch (Exception e) {

    }
    return retval;
  }
}
