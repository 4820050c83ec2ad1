/*
 * Records which sessions use one unit and when each session last accessed it. addSession stamps
 * the current time, touchSession refreshes that time, and expireSessions drops entries older than
 * a cutoff. sessionCount reports the number of entries still held.
 */
package com.dalneto.mmas;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class UsedLicence {
    private String unitId;

    //session-id:last-access
    private Hashtable sessions = new Hashtable(512);

    public UsedLicence(String unitId) {
        this.unitId = unitId;
    }

    protected void addSession(String sessionId) {
        LicenceSession info = new LicenceSession();
        // Adding an id that is already present replaces its entry and resets its access time; the
        // count stays the same.
        sessions.put(sessionId, info);
    }

    protected void removeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    protected int sessionCount() {
        return sessions.size();
    }

    protected boolean touchSession(String sessionId) {
        // An unknown session id returns false and is not added.
        LicenceSession session = (LicenceSession) sessions.get(sessionId);
        if(session != null) {
            session.lastAccess = now();
            return true;
        }

       return false;
    }

    private long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    protected void expireSessions(long lastValidAccess) {
        Iterator itr = sessions.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            LicenceSession session = (LicenceSession) entry.getValue();
            // The comparison is strict. With a cutoff of 1000, a lastAccess of 999 is removed and
            // one of 1000 is kept.
            if(session.lastAccess < lastValidAccess) itr.remove();
        }
    }

    public String toString() {
        return "unitId:" + unitId + ",sessionCount:" + sessionCount();
    }

    // struct
    class LicenceSession {
        /**
         * The -1 is overwritten at once, because the constructor stamps the outer instance's
         * now().
         */
        long lastAccess = -1;

        LicenceSession() {
            lastAccess = now();
        }
    }
}
