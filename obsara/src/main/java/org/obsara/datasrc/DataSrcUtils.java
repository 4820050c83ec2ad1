/*
 * Derives ADOM names and scope display text for data sources.
 */
package org.obsara.datasrc;

import org.obsara.page.PageDataRequest;

/**
 * Utility class containing static methods.
 */
public class DataSrcUtils {

  public static String getAdomName(PageDataRequest pdr, DataSourceConfig dsconfig, String language) {    
    if (pdr == null) {
      return dsconfig.getName();
    }
    else {
      String result = pdr.getName();
      // Request-scoped names get no language suffix. For example, PDR name list, session scope and
      // language en give list_en.
      if ((dsconfig.getScope() != 'r') && dsconfig.isLanguageSensitive()) {
        result += "_" + language;
      }
      return result;
    }
  }    
  
  public static String getScopeText(char scope) {
    switch (scope) {
      case 'r':
        return "Request";
      case 's':
        return "Session";
      case 'a':
        return "Application";
      default:
        // Any scope character other than r, s or a.
        return "?";
    }
  }
}
