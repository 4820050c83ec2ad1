package org.obsara.mmcomp.mailer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.obsara.util.MiscUtils;

/**
 * This is a intermediate basic logger,  designed for a single line per call
 * Thread safe: a single instance is shared by all mail processing threads
 * Only errors in the log file itself are shown...
 */

public class MailLogger {
  private File logfile;

  /**
   * Fails when the parent directory of the log file cannot be created.
   */
  public MailLogger(File logfile) throws MailerException {
    this.logfile = logfile;
    File dir = this.logfile.getParentFile();
    dir.mkdirs();
    if (dir.exists() == false) throw new MailerException("UNABLE_TO_CREATE_LOG_DIR",
                                      new String[]{this.logfile.getAbsolutePath()}, null);
  }

  /**
   * Opens, appends and closes the file per call, under a lock on this instance, so lines from
   * concurrent threads never interleave.
   */
  public void print(String str) {
    if (logfile != null ) {
      synchronized (this) {
        try {
          BufferedWriter bw = new BufferedWriter( new FileWriter(logfile, true));
          bw.write(MiscUtils.timeStamp() + " " + str);
          bw.newLine();
          bw.flush();
          bw.close();
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
