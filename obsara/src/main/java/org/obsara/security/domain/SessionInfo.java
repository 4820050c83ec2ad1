/*
 * Holds two millisecond timestamps for one sid of a SignedUser: when it signed in and when it was
 * last used.
 */
package org.obsara.security.domain;

public class SessionInfo {
    public long signInTime=0;
    public long lastReferredTime=0;

    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("signInTime: "+signInTime);
      sb.append(", lastReferredTime: "+lastReferredTime);
      return sb.toString();
    }
}
