/*
 * Fills an ADOM with the system resource texts in the application language, using the English
 * system bundle's ids as node names. If either bundle fails to load, it prints the error and
 * returns; the stored lastModified attribute can also end the call early.
 */
package org.obsara.resource;

import java.util.Enumeration;
import java.util.Properties;

import org.obsara.adom.ADOM;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.evaluator.Conventions;
import org.obsara.servlet.ServiceException;
import org.obsara.servlet.SystemConfig;


public class SystemResourcesDataService implements DataService {


  public void doService( ADOM adom, DataServiceContext dsc ) throws ServiceException {
    ResourceBundle defaultBundle=null;
    ResourceBundle bundle=null;
    try {
      bundle=ResourceManager.getSystemResourceBundle(SystemConfig.applicationLanguage());
      defaultBundle=ResourceManager.getSystemResourceBundle("en");
    }
    catch(ResourceException ex) {
      ex.printStackTrace();
      return;
    }
    // A missing or non-numeric lastModified attribute throws here and is swallowed, so the ADOM is
    // rebuilt.
    try {
      String lastModifiedStr=adom.getRootNode().getAttribute("lastModified");
      long lastModified=Long.parseLong(lastModifiedStr);
      // Returns unless the stored time is greater than the bundle's file time.
      if (!bundle.isModified(lastModified)) return;
    }
    catch(Exception e) {}
    adom.clear();
    Properties props = defaultBundle.getResources();
    Enumeration e=props.keys();
    while (e.hasMoreElements()) {
      String name=(String) e.nextElement();
      // ids such as "X:Y" are no XML tag names; the page XML keeps only those that are
      if (!Conventions.isValidXmlTagName(name)) continue;
      // Where the localized bundle lacks the id, this falls back to the English text, else the id
      // itself.
      String value=bundle.getResourceText(name);
      adom.setNodeValue(name, value);
    }
  }

}
