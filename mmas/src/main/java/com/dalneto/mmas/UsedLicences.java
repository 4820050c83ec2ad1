/*
 * Keeps a UsedLicence per unit id and registers itself with SessionListenerQueue. It also runs a
 * daemon thread that keeps expiring sessions not touched within the last five minutes.
 * sessionDestroyed removes an ending session from every unit, and removeUnit drops a unit's whole
 * usage record when UnitLicences invalidates one of its serials. The constructor starts the thread
 * before it registers the listener. A failure in either step is printed, not thrown.
 */
package com.dalneto.mmas;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.obsara.servlet.SystemConfig;
import org.obsara.session.SessionListenerQueue;

public class UsedLicences implements HttpSessionListener, Runnable {
    // unitid:UsedLicense
    private Hashtable usedLicences;

    private Thread thread;
    /**
     * Checked at the top of each loop pass, so after stop() the thread ends only once its current
     * sleep finishes.
     */
    private boolean stopped = false;

    public UsedLicences() {
        usedLicences = new Hashtable();
        try {
            // If this step throws, the stack trace is printed and the object is still built with
            // an empty map.
            start();
            SessionListenerQueue.addListener(this);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected UsedLicence getUsedLicence(String unitId) {
        UsedLicence ulic = (UsedLicence) usedLicences.get(unitId);
        if(ulic == null) {
            // The second lookup under the lock returns an entry that another thread put after the
            // first check, instead of replacing that entry.
            synchronized(unitId) {
                ulic = (UsedLicence) usedLicences.get(unitId);
                if (ulic == null) {
                    ulic = new UsedLicence(unitId);
                    usedLicences.put(unitId, ulic);
                }
            }
        }

        return ulic;
    }

    protected String unitIds() {
        StringBuffer buf = new StringBuffer();
        // Joins the ids with commas, for example "A,B" in Hashtable order. With no units it
        // returns "".
        Iterator itr = usedLicences.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            String uid = (String) entry.getKey();
            if(buf.length() > 0) buf.append(',');
            buf.append(uid);
        }
        return buf.toString();
    }

    // removes the usages of the given unit
    protected void removeUnit(String unitId) {
        Iterator itr = usedLicences.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            String usedUnitId = (String) entry.getKey();
            // Keys are unique, so at most one entry matches. An unknown id changes nothing.
            if(usedUnitId.equals(unitId)) {
                itr.remove(); break;
            }
        }
    }

    /* ==================== HttpSessionListener methods =============================*/

    public void sessionCreated(HttpSessionEvent sev) {
   }

   public void sessionDestroyed(HttpSessionEvent sev) {
       // Units left with no sessions stay in the map.
       HttpSession session = sev.getSession();
       String sessionId = session.getId();

       // remove this session from every unit usage
       Iterator itr = usedLicences.values().iterator();
       while(itr.hasNext()) {
           UsedLicence ul = (UsedLicence) itr.next();
           ul.removeSession(sessionId);
       }
   }

    // ==================== thread methods ===========================================

    public void start() {
        thread = new Thread(this);
        // As a daemon, the thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        while(!stopped) {
            synchronized(this) {
                try {
                    Calendar cal = Calendar.getInstance();
                    // The cutoff is recomputed on every pass. For example, a pass at 10:05 removes
                    // sessions last touched before 10:00.
                    cal.add(Calendar.MINUTE, -5); // last valid access time

                    long lastTime = cal.getTimeInMillis();

                    expire(lastTime);

                    // The interval is configured in seconds; 1000L keeps the product a long, so 60
                    // becomes 60000 ms.
                    thread.sleep(1000L * SystemConfig.configurationScanIntervalInSeconds());
                }
                catch (InterruptedException e) {
                    // An interrupt is printed and the loop goes on unless stopped has been set.
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        stopped = true;
    }

    public void finalize() {
        // Runs stop() when the collector finalizes this object.
        stop();
    }

    // =========================== implementation methods ===================================

    private void expire(long after) {
        // Passes the cutoff time to every unit, and each unit removes the sessions accessed before
        // it.
        Iterator itr = usedLicences.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            UsedLicence ul = (UsedLicence) entry.getValue();
            ul.expireSessions(after);
        }
    }
}
