/*
 * Keeps a process-wide registry of SecurityDomain objects by name, and as an HttpSessionListener
 * ties servlet session lifetimes to them. The first getDomain call creates the registry and
 * registers this class with SessionListenerQueue by its class name. When a session is destroyed,
 * its id is logged out of every domain. The servlet context attribute org.obsara.session.count
 * tracks the running number of live sessions.
 */
package org.obsara.security.domain;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.obsara.session.SessionListenerQueue;

public class SecurityDomainManager implements HttpSessionListener {
  private static Hashtable domains=null;


  public static synchronized SecurityDomain getDomain(String domainName) { 
     if (domains==null) {
       domains = new Hashtable();
       try {
         // A registration failure is printed and otherwise ignored; the registry still works.
         SessionListenerQueue.addListener("org.obsara.security.domain.SecurityDomainManager");
       } catch (Exception ex) {
         ex.printStackTrace();
       }
    }
     SecurityDomain result = (SecurityDomain)domains.get(domainName);
     if (result==null) {
       synchronized(domains) {
         result = (SecurityDomain)domains.get(domainName);
         if (result==null) {
           result = new SecurityDomain(domainName);
           domains.put(domainName,result);
         }
       }
     }
     return result;
  }

  public static void sessionLost(String sid) { 
    // Before any getDomain call there are no domains, so there is nothing to log out.
    if (domains==null) return;
    for(Enumeration en=domains.elements();en.hasMoreElements();) {
       SecurityDomain sd = (SecurityDomain)en.nextElement();
       sd.logout(sid);
    }
  }

     // used to count active web-sessions
 	   public void sessionCreated(HttpSessionEvent se)  {
   		ServletContext ctx = se.getSession().getServletContext(); 
	    // Locking on the context stops concurrent session events from losing an update to the
	    // count.
	    synchronized(ctx) {
		  Integer cnt = (Integer)ctx.getAttribute("org.obsara.session.count");
		  if (cnt==null)
			 cnt=new Integer(0);
		  cnt = new Integer(cnt.intValue()+1);
		  ctx.setAttribute("org.obsara.session.count",cnt);
        }
      }
 	  public void sessionDestroyed(HttpSessionEvent se)  {
        sessionLost(se.getSession().getId());
   		ServletContext ctx = se.getSession().getServletContext(); 
	    synchronized(ctx) {
		  Integer cnt = (Integer)ctx.getAttribute("org.obsara.session.count");
		  // A missing count is taken as 1, so it becomes 0 rather than negative.
		  if (cnt==null)
			cnt=new Integer(1);
		  cnt = new Integer(cnt.intValue()-1);
		  ctx.setAttribute("org.obsara.session.count",cnt);
        }
      }
}
