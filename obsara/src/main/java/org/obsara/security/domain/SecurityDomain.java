/*
 * Keeps the signed-in state of one security domain: a sid-to-SignedUser map, per-subdomain maps
 * from user name to SignedUser, a set of sids killed by forced logout, and failed-login counters.
 * login and trustedLogin register a sid under a user, while logout and logoutUser remove it. Sids
 * displaced by killOthers land in killedSessions, where isKilled reports each one once. Each
 * SignedUser keeps a reference to its subdomain's user map, which logout uses to remove it and
 * trustedLogin maps back to a subdomain name.
 */
package org.obsara.security.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SecurityDomain {
  private String name=null;
  private Hashtable sessions=null;
  private Hashtable subDomains=null;
  private FailedLoginAttempts flas=null;
  /**
   * Sids removed by killOthers, each mapped to an empty string until isKilled consumes it.
   */
  private Hashtable killedSessions=null;

  public SecurityDomain() {
  }

  public SecurityDomain(String name) {
    this.name = name;
    sessions = new Hashtable();  // <sid,SignedUser>
    subDomains = new Hashtable(); // <subDomainName,Hashtable<userName,SignedUser>>
    killedSessions = new Hashtable();
    flas = new FailedLoginAttempts();
  }
  public String getName() { return name;}
  /**
   * Returns a subdomain's user map, creating and storing an empty one on first use. The second
   * lookup inside the lock makes concurrent first callers share a single map instead of each
   * installing its own.
   */
  private Hashtable getSubDomainUsers(String subDomainName) {
     Hashtable users = (Hashtable)subDomains.get(subDomainName);
     if (users==null) {
        synchronized(subDomains) {
          users = (Hashtable)subDomains.get(subDomainName);
          if (users==null) {
            users = new Hashtable();
            subDomains.put(subDomainName,users);
          }
        }
     }
     return users;
  }

  public void login(String subDomainName,String userName,String sid) throws SecurityDomainException {
     login(subDomainName,userName,sid,true);
  }
  public void login(String subDomainName,String userName,String sid,boolean multipleLoginAllowed) throws SecurityDomainException {
    // A sid that is already known only refreshes its timestamp or kills the user's other sessions.
    // It is not added to any subdomain, so subDomainName plays no part in that case.
    SignedUser su = (SignedUser)sessions.get(sid);
    if (su!=null) {
      // sid is already registered
      if (!multipleLoginAllowed) 
        su.killOthers(sid,sessions,killedSessions); 
      else
        su.touch(sid);
      return;
    }
    Hashtable users = this.getSubDomainUsers(subDomainName);
    su = (SignedUser)users.get(userName);
    if (su==null) {
      // new user name seen
      su = new SignedUser(userName,sid,users);
      users.put(userName,su);
      sessions.put(sid,su);
      su.signIn(sid);
    } else {
      // Multiple login for user userName
      su.signIn(sid);
      sessions.put(sid,su);
      // killOthers skips sid itself, so the new session survives while the user's earlier sids
      // move to killedSessions.
      if (!multipleLoginAllowed)
        su.killOthers(sid,sessions,killedSessions); 
    }
    // A successful login clears the user's failed-attempt counter.
    flas.remove(subDomainName,userName);
  }
  public boolean isKilled(String sid) {
     // Reporting a killed sid also forgets it, so a second call for the same sid returns false.
     boolean killed = (killedSessions.get(sid)!=null);
     if (killed)
       killedSessions.remove(sid);
     return killed;
  }

  public int getNumberOfFailedLoginAttemps(String subDomainName,String userName,String sid) {
    return 0;
  }

  public void reportFailedLoginAttempt(String subDomainName,String userName,String sid) {
  }


  /**
   * Finds the subdomain by the identity of its user map, because SignedUser keeps the map rather
   * than the name. A map with no match yields an empty string, so the caller returns "~userName".
   */
  private String getSubDomainName(Hashtable subDomainUsers) {
     Enumeration en = subDomains.keys();
     while (en.hasMoreElements()) {
        String subDomainName = (String)en.nextElement();
        if (subDomainUsers==subDomains.get(subDomainName))
          return subDomainName;
     }
     return "";
  }

  /** Returns subDomain~userName */
  public String trustedLogin(String oldsid, String newsid) throws SecurityDomainException {
    // For example, if newsid is signed in as user bob of subdomain hr, the result is "hr~bob". An
    // unknown oldsid gives null.
    SignedUser su = (SignedUser)sessions.get(newsid);
    if (su!=null) {
        // this sid is already registered, ok bye.
        return this.getSubDomainName(su.ownerUserList)+"~"+su.userName;
    }

    su = (SignedUser)sessions.get(oldsid);
    if (su==null) {
      // oldsid is not signed in any subdomain... ok bye.
      return null;
    }

    // sign-in new sid to the same user as oldsid
    su.signIn(newsid);
    // newsid joins the same SignedUser, so it reports the same subdomain. A later logout(newsid)
    // signs out only that sid.
    sessions.put(newsid,su);
    return this.getSubDomainName(su.ownerUserList)+"~"+su.userName;
  }

  public void logout(String sid) {
    SignedUser su = (SignedUser)sessions.get(sid);
    // Passing su.ownerUserList selects the private overload, which drops only this sid.
    if (su!=null)
      this.logoutUser(su.ownerUserList,su.userName,sid);
  }
  public void logoutUser(String subDomainName,String userName) {
    Hashtable users = this.getSubDomainUsers(subDomainName);
    this.logoutUser(users,userName,null );
  }
  /**
   * A null sid kills every session of the user and removes the user. Otherwise only sid is signed
   * out, and the user is removed once no session remains.
   */
  private void logoutUser(Hashtable users,String userName,String sid) {
    SignedUser su = (SignedUser)users.get(userName);
    if (su!=null ) {
      if (sid==null) {
        // called from method logoutUser
        su.killOthers(null,sessions,killedSessions);
        users.remove(userName);
      } else {
        //called from method logout
        su.signOut(sid);
        if (su.getSessionCount()==0) {
          users.remove(userName);
        }
        sessions.remove(sid);
      }
    }
  }
  /**
   * Each lookup refreshes the sid's lastReferredTime, recreating its SessionInfo if it is missing.
   */
  public SignedUser getSignedUser(String sid) {
    SignedUser su = (SignedUser)sessions.get(sid);
    if (su!=null)
      su.touch(sid);
    return su;
  }

  public void userModified(String subDomainName,String userName) {
     Hashtable users = this.getSubDomainUsers(subDomainName);
     SignedUser su = (SignedUser)users.get(userName);
     // An unknown user is ignored; only a signed-in user gets the new timestamp.
     if (su!=null)
        su.lmodified = new Date().getTime();
   }
  public void allUsersModified(String subDomainName) {
     Hashtable users = this.getSubDomainUsers(subDomainName);
     // One timestamp is shared by every user of the subdomain, so all of them get the same
     // lmodified.
     long md = new Date().getTime();
     for (Enumeration en=users.elements();en.hasMoreElements();) {
       SignedUser su = (SignedUser)en.nextElement();
       su.lmodified = md;
     }
	}

    /**
     * Counts the users in the map that have at least one session.
     */
    private int getUserCount(Hashtable users) {
       int count=0;
       Iterator itr = users.entrySet().iterator();
       while (itr.hasNext()) {
         Map.Entry entry = (Map.Entry)itr.next();
         SignedUser su = (SignedUser)entry.getValue();
         count += (su.getSessionCount() > 0 ? 1 : 0);
       }
       return count;
    }

	/**
	 * A null or blank name counts across all subdomains. Any other name creates that subdomain's
	 * empty map if it does not exist yet.
	 */
	public int getActiveUserCount(String subDomainName) {
      if (subDomainName==null || subDomainName.trim().length()==0)
        return getActiveUserCount_();
      else
       return getUserCount(getSubDomainUsers(subDomainName));
    }
	private int getActiveUserCount_() {
       int count=0;
       Iterator itr = subDomains.entrySet().iterator();
       while (itr.hasNext()) {
          Map.Entry entry = (Map.Entry)itr.next();
          Hashtable users = (Hashtable)entry.getValue();
          count += getUserCount(users);
       }
       return count;
    }

	/**
	 * Pages through the active users of one subdomain in table order, with from counted from 1. A
	 * from below 1 never matches index, so the list comes back empty.
	 */
	public ArrayList getActiveUserList(String subDomainName,int from,int amount) {
       if (subDomainName==null || subDomainName.trim().length()==0)
         return getActiveUserList_(from,amount);
       Hashtable users = getSubDomainUsers(subDomainName);
       int index = 1, count=0;
       ArrayList list = new ArrayList();
       Iterator itr = users.entrySet().iterator(); 
       while (itr.hasNext()) {
         Map.Entry entry = (Map.Entry)itr.next();
         SignedUser su = (SignedUser)entry.getValue();
         if (su.getSessionCount() <= 0 )
           continue; // not still signed on
         // index stops advancing once it equals from, and each later active user is taken until
         // count exceeds amount. Example: with from 2, amount 2 and active users A, B, C, D, A
         // only moves index to 2, B and C are added, and D breaks the loop, giving [B, C].
         if (index != from) 
           { index++; continue; }   // haven't reached start position
         if(++count>amount) 
           break;   // enough, all requested acquired
         list.add(su);
       }
       return list;
	}
    /**
     * The index runs across all subdomains in table order. The break ends only the current
     * subdomain's loop, but each later subdomain then breaks at its first active user, so at most
     * amount entries are returned.
     */
    private ArrayList getActiveUserList_(int from,int amount) {
       int index = 1, count=0;
       ArrayList list = new ArrayList();
       for (Enumeration enu=subDomains.keys();enu.hasMoreElements();) {
         String subDomainName = (String)enu.nextElement();
         // The map always exists here, because the name comes from the keys of subDomains itself.
         Hashtable users = getSubDomainUsers(subDomainName);
         Iterator itr = users.entrySet().iterator(); 
         while (itr.hasNext()) {
           Map.Entry entry = (Map.Entry)itr.next();
           SignedUser su = (SignedUser)entry.getValue();
           if (su.getSessionCount() <= 0 )
             continue; // not still signed on
           if (index != from) 
             { index++; continue; }   // haven't reached start position
           if(++count>amount) 
             break;   // enough, all requested acquired
           list.add(su);
         }
       }
       return list;
	}
    /**
     * Records one failure and returns the running count kept by FailedLoginAttempts.
     */
    public int  failedLoginAttempt(String subDomainName,String userName,long suspendPeriod) { 
       return flas.failedLoginAttempt(subDomainName,userName,suspendPeriod);
    }
    public int isUserSuspended(String subDomainName,String userName,long suspendPeriod) { 
      // Returns the number of recent failed tries, or 0 once more than suspendPeriod has passed
      // since the last one.
      return flas.flaTries(subDomainName,userName,suspendPeriod);
    }
}
