package org.obsara.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.obsara.util.XString;

/**
*  Set of utility methods for Exceptions support.
*/

public class ExceptionUtils {

  public ExceptionUtils() {
  }

  /**
  *  Returns the stack trace as a String associated with the specified Exception.
  */
  public static String getStackTrace(Exception originalException){
    String details=null;
    if (originalException!=null){
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      originalException.printStackTrace(pw);
      pw.close();
      details=sw.toString();
      // Cuts the trace at the JspFilter frame, then after the line holding the last org.obsara
      // frame. Only "\r\n" ends are found; x+10 skips the 10 characters of "org.obsara". Null
      // input gives null.
      details=XString.beforeLast(details,"org.obsara.servlet.JspFilter");
      int x=details.lastIndexOf("org.obsara");
      if (x>-1){
        x=details.indexOf("\r\n",x+10);
        if (x>0) details=details.substring(0,x);
      }
    }
    return details;

  }

}
