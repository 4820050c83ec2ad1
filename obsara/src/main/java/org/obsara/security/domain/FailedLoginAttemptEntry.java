/*
 * Counts one user's failed logins in one subdomain, keeping the count alive only while each
 * attempt comes within a suspend window of the one before it.
 */
package org.obsara.security.domain;

import java.util.Date;

class FailedLoginAttemptEntry {
  public String sdname;
  public String userName;
  public int    numberOfAttempts;
  public long   lastAttemptTime;

  public FailedLoginAttemptEntry(String userName,String sdname) {
    this.sdname    = sdname;
    this.userName  = userName;
    numberOfAttempts = 1;
    lastAttemptTime = (new Date()).getTime();
  }
  public void registerAttempt(long suspendPeriod)  { 
    long currTime = (new Date()).getTime();
    // A gap longer than suspendPeriod milliseconds resets the count to 0; otherwise the count
    // grows. In either case the clock moves to now.
    if (currTime - lastAttemptTime > suspendPeriod )
      numberOfAttempts =0; 
    else
       numberOfAttempts++;
    lastAttemptTime = currTime;
  }
  public int flaTries(long suspendPeriod) { 
    long currTime = (new Date()).getTime();
    if (currTime - lastAttemptTime > suspendPeriod)
      return 0;  
    else
      return numberOfAttempts;
  }
  public String getKey() {
    return sdname+userName;
  }

}
