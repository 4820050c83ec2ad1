/*
 * Represents one user name signed into a subdomain, holding a map from each of its sids to a
 * SessionInfo. SecurityDomain creates it, adds and removes sids through signIn, signOut, touch and
 * killOthers, and drops it from ownerUserList once it has no sessions. The user counts as active
 * while that map is non-empty, and the time getters aggregate over all of its sids.
 */
package org.obsara.security.domain;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SignedUser  {
  /**
   * The subdomain user map this user is stored in. SecurityDomain uses the map's identity to find
   * the subdomain name.
   */
  public Hashtable ownerUserList;
  public Hashtable sessions;
  public String userName;
  public long lmodified;

  /**
   * The sid argument is not stored here; the caller signs it in afterwards with signIn.
   */
  public SignedUser(String userName,String sid, Hashtable ownerUserList) {
     this.ownerUserList = ownerUserList;
     this.userName = userName;
     sessions = new Hashtable();  // <sid,SessionInfo>
     lmodified = new java.util.Date().getTime();
  }

  /**
   * Unlike signIn, touching an existing sid keeps its original signInTime and updates only
   * lastReferredTime.
   */
  protected void touch(String sid) {
   SessionInfo si = (SessionInfo)sessions.get(sid);
   if (si==null) {
      si = new SessionInfo();
      si.signInTime = new Date().getTime();
      sessions.put(sid,si);
   } 
   si.lastReferredTime = (new Date()).getTime();
  }

  public long getSignInTime() {
    // With no sessions, this starting value is returned unchanged; otherwise the result is the
    // earliest sign-in across all sids.
    long value = 99999999999999L;
    for(Iterator itr=sessions.entrySet().iterator();itr.hasNext();) {
      Map.Entry entry = (Map.Entry)itr.next();
      SessionInfo si = (SessionInfo)entry.getValue();
       if (si.signInTime<value)
         value = si.signInTime;
    }
    return value;
  }

  public long getLastReferredTime() {
    // Returns 0 when the user has no sessions, otherwise the latest use across all sids.
    long value = 0L;
    for(Iterator itr=sessions.entrySet().iterator();itr.hasNext();) {
      Map.Entry entry = (Map.Entry)itr.next();
      SessionInfo si = (SessionInfo)entry.getValue();
      if (si.lastReferredTime>value)
        value = si.lastReferredTime;
    }
    return value;
  }

  /**
   * Drops every session except keepSid from both this user and the domain map, marking each as killed.
   * A null keepSid drops all of them.
   */
  public void killOthers(String keepSid,Hashtable globalSessions,Hashtable killedSessions) {
    // Map.Entry{sid,SessionInfo}
    for(Iterator itr=sessions.entrySet().iterator();itr.hasNext();) {
      Map.Entry entry = (Map.Entry)itr.next();
      String sid = (String)entry.getKey();
      if (keepSid!=null && keepSid.equals(sid))
        continue;
      globalSessions.remove(sid);
      killedSessions.put(sid,"");
      // Removing through the iterator keeps the loop valid while the user's own map shrinks.
      itr.remove(); // kill entry on session owned list
    }  
  }

  public void signOut(String sid) {
    SessionInfo si = (SessionInfo)sessions.get(sid);
    if (si==null) 
		return; // already signed out
    sessions.remove(sid);
  }

  public void signIn(String sid) {
    SessionInfo si = (SessionInfo)sessions.get(sid);
    if (si==null) {
      si = new SessionInfo();
      si.signInTime = (new Date()).getTime();
      si.lastReferredTime = (new Date()).getTime();
      sessions.put(sid,si);
    } else {
      // Signing in an existing sid again restarts both of its timestamps.
      si.signInTime = (new Date()).getTime();
      si.lastReferredTime = (new Date()).getTime();
    }
  }

  public SessionInfo getDomainEntryInfo(String sid) {
    return (SessionInfo)sessions.get(sid);
  }

  public int getSessionCount() {
    if (sessions==null) return 0;
    return sessions.size();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("User Name : "+userName+"\n");
    sb.append("Sessions : "+"\n");
    for(Iterator itr=sessions.entrySet().iterator();itr.hasNext();) {
      Map.Entry entry = (Map.Entry)itr.next();
      String sid = (String)entry.getKey();
      SessionInfo v = (SessionInfo)entry.getValue();
      sb.append("  "+ sid +": {"+v+"}"+"\n");
    }  
    return sb.toString();
  }
}
