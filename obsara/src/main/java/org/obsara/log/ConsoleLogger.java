package org.obsara.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.obsara.util.XString;

/**
 * Outputs log information to the console
 */
public class ConsoleLogger extends Logger {

  /**
   * Default constructor for this class
   */
  public ConsoleLogger() {
  }


  /**
   * Constructor
   *
   * @param id The logger id
   * @param level The debug level
   */
  public ConsoleLogger(String id, int level) {
    this.setIdAndLevel(id, level);
  }

  /**
   * Override superclass method
   */
  public void prepare() {
    if (request != null)
      request.push("logger", this);
  }


  /**
   * Continuation lines are padded to the width of the "date | id | " prefix. The 18 characters
   * before '|' cover the 14-character "MM/dd HH:mm:ss" plus " | ".
   */
  private String getLeftSpace() {
    return XString.space(idLength) + "                  | " + getIndentSpace();
  }




  /**
   * Outputs the log information with automatic indent calculation
   */
  public void print(String s) {

    SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss");
    String ds = format.format(new Date());

    // CRLF and lone CR are changed to LF so each physical line gets its own prefix. The tokenizer
    // drops empty lines.
    s = s.replaceAll("\r\n", "\n");
    s = s.replaceAll("\r", "\n");

    StringTokenizer t = new StringTokenizer(s, "\n");
    String first = t.hasMoreTokens() ? t.nextToken() : "";

    System.out.println(ds + " | " + id + " | " + getIndentSpace() + first);
    while (t.hasMoreTokens())
      System.out.println(getLeftSpace()  + t.nextToken());
  }


  /**
   * Outputs a separator line followed by the log information.
   * With a null separator the information is printed as is.
   *
   * @param separator The line printed before the log information
   */
  public void print(String s, String separator) {

    if (separator == null) {
      System.out.println(s);
      return;
    }

    // The indent is added here and again by print, so the text ends up indented twice.
    System.out.println(XString.space(idLength) + "                  | " + separator);

    print(getIndentSpace() + s);
  }

  /**
   * Override superclass method
   */
  public void finalize() {
    if (request != null)
      request.pop("logger");
  }
}
