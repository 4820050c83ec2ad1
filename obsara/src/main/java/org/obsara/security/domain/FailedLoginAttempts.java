/*
 * Holds failed-login entries keyed by the subdomain name followed by the user name. SecurityDomain
 * uses its synchronized methods to record, read and clear them.
 */
package org.obsara.security.domain;

import java.util.Hashtable;

class FailedLoginAttempts {
  private Hashtable entries=new Hashtable();

  public FailedLoginAttempts() {
  }
  public synchronized void put(FailedLoginAttemptEntry e) {
    entries.put(e.getKey(),e);
  }
  /**
   * A first failure creates an entry that already counts 1. Later failures go through
   * registerAttempt, and the method returns the updated count.
   */
  public synchronized int failedLoginAttempt(String sdname,String userName,long suspendPeriod) {
     FailedLoginAttemptEntry e = (FailedLoginAttemptEntry)entries.get(sdname+userName);
     if (e==null) {
       e = new FailedLoginAttemptEntry(userName,sdname);
       this.put(e);
       return 1;
     }
     e.registerAttempt(suspendPeriod);
     return e.numberOfAttempts;
  }

  public synchronized int flaTries(String sdname,String userName,long suspendPeriod) {
     FailedLoginAttemptEntry e = (FailedLoginAttemptEntry)entries.get(sdname+userName);
    // A user with no entry reads as 0 tries.
    return e==null?0:e.flaTries(suspendPeriod);
  }
  public void remove(String sdname,String userName) {
     entries.remove(sdname+userName);
  }
}
