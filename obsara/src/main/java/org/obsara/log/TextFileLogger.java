/*
 * Appends log text to a file that the logger config picks for each request, opening and closing
 * the file on every call. prepare registers this logger on the request under "logger", and
 * finalize pops it again. Each message gets a timestamped first line, and later lines are padded
 * to line up under it.
 */
package org.obsara.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.obsara.servlet.SystemContext;
import org.obsara.util.XString;

public class TextFileLogger
  extends Logger
{
  public void prepare() {
    if (request != null)
      request.push("logger", this);
  }

  private String getLeftSpace() {
    // The width is idLength plus 20, which equals "MM/dd HH:mm:ss | " (17 characters), the id and
    // " | " when the id is idLength characters long, so continuation text lines up.
    return XString.space(idLength) + "                  | " + getIndentSpace();
  }

  private void _print(String str, FileWriter wr)
    throws IOException
  {
    SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm:ss");
    String ds = df.format(new Date());
    // The tokenizer drops empty lines, and an empty str makes nextToken throw; print catches that
    // and prints it.
    StringTokenizer t = new StringTokenizer(str, "\n");
    wr.write(ds + " | " + id + " | " + getIndentSpace() + t.nextToken() + "\n");
    while (t.hasMoreTokens()) {
      wr.write(getLeftSpace() + t.nextToken() + "\n");
    }
  }

  public void print(String str) {
    try {
      FileWriter logWriter = null;
      try {
	File file = SystemContext.realFile(loggerConfig.getLogFileName(request));
	file.getParentFile().mkdirs();
	logWriter = new FileWriter(file, true);
	_print(str, logWriter);
      } finally {
	if (logWriter != null) logWriter.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  public void print(String str1,String str2) {
    try {
      FileWriter logWriter = null;
      try {
	File file = SystemContext.realFile(loggerConfig.getLogFileName(request));
	file.getParentFile().mkdirs();
	logWriter = new FileWriter(file, true);
	// With no str2, str1 is written raw with no timestamp. Otherwise str2 goes on an unstamped,
	// aligned line, and str1 follows stamped, with its indent applied twice.
	if (str2==null) {
	  logWriter.write(str1 + "\n");
	}
	else {
	  logWriter.write(XString.space(idLength) + "                  | " + str2 + "\n");
	  _print(getIndentSpace() + str1, logWriter);
	}
      } finally {
	if (logWriter != null) logWriter.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void finalize() {
    if (request != null)
      request.pop("logger");
  }
}
