package org.obsara.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers with no better home.
 */
public class MiscUtils
{
  /**
   * The current local time to the millisecond, e.g. "2024-03-01 14:05:09.123".
   */
  public static String timeStamp()
  {
    // A new formatter per call, since SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
  }
}
