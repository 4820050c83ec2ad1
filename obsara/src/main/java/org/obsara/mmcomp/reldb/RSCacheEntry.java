/*
 * Holds one cached ResultSet with a refresh timeout and last-use time.
 */
package org.obsara.mmcomp.reldb;

import java.sql.ResultSet;

class RSCacheEntry {

  //--------------------------------
  protected long refreshTimeout;
  protected long lastUsed;
  protected ResultSet rs;

  public RSCacheEntry() {
  }
}
