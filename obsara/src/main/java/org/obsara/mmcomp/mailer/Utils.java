/*
 * Static helpers for the mailer processes. getMailConnection resolves the "mconn" parameter, looks
 * up the "mailConnection" config of that name, instantiates the class named by its "class"
 * parameter and initializes it. Every failure, including a missing config, surfaces as
 * MailerException. report logs one address list after a send, valid addresses first, then invalid
 * ones.
 */
package org.obsara.mmcomp.mailer;

import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

public class Utils {
  public static MailConnection getMailConnection(Config config, ObsaRaRequest request) throws MailerException {    
    try {
      //read config parameter values from config  
      String mconnName = config.getParameter("mconn").resolve(request).stringValue();

      //config instance for specific connection type 
      Config msconfig = ConfigManager.getConfig("mailConnection", mconnName);       
      if(msconfig == null) {
        throw new MailerException("MAIL_CONNECTION_CONFIG_MISSING", new String [] { mconnName }, null);            
      }
      String className = msconfig.getParameter("class").stringValue();
      // The named class needs a public no-argument constructor and must implement MailConnection;
      // otherwise the failure is wrapped by the catch below.
      MailConnection mconn = (MailConnection) Class.forName(className).newInstance();

      //invoke mail connection  
      mconn.init(request, msconfig);
      return mconn;
    }
    catch(Exception ex) { throw new MailerException(ex); }
  }

  public static void report(MailTask t, MailAddress a, MailLogger l, Logger logger) {
    String[] sa = a.getValids();
    for(int i=0; i<sa.length; i++) {
      String q = ""+t.getSendQty();
      String s = q + " - " + sa[i];    
      // The mail logger is optional; the main logger is always used.
      if(l != null) l.print(s);
      if(logger.LEVEL2) logger.printres("MAIL_SENT_TO",q,sa[i]);
    }

    sa = a.getInvalids();
    for(int i=0; i<sa.length; i++) {
      String s = "INVALID ADDRESS : "+sa[i];
     
      if(l != null) l.print(s);
      if(logger.LEVEL2) logger.printres("INVALID_ADDRESS",sa[i]);
    }
  }
}
