package org.obsara.mmcomp.reldb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// This class caches a result set for a specified length of time.
// The timeout is set, so if the pipeline fails in some way the 
// result set does not hang around the cache forever, since the connection
// to the DB remains open until the result set is closed
public class ResultSetCache implements Runnable
{
	private Thread t;
	private boolean stop = false; // variable to stop the thread
	private static HashMap cache = new HashMap();  // cache

	private static ResultSetCache Instance;

	private ResultSetCache()
	{	
		// initialize a new background thread to remove old entries from the cache
		t = new Thread(this);
		t.setDaemon(true);	
		t.start();
	}

	// singleton
	public static synchronized ResultSetCache getInstance()
	{
		if(Instance == null)
		{
			synchronized(ResultSetCache.class) 
			{
				if(Instance == null) Instance = new ResultSetCache();
			}
		}

		return Instance;
	}

	// allows a ResultSet to be added to the cache for a certain amount
	// of time
	public void addResultSet(String key, ResultSet rs, long refreshTimeout)
	{
		synchronized(cache)
		{
			// add the resultset constructed from the cache enry to
			// the cache HashMap
			RSCacheEntry ce = new RSCacheEntry();
			ce.refreshTimeout = refreshTimeout;
			ce.lastUsed = new java.util.Date().getTime();
			ce.rs = rs;
			cache.put(key, ce);
		}
	}

	// retrieve a ResultSet from the cache
	// returns null if the ResultSet could not be found
	public ResultSet getResultSet(String key)
	{
		// return null if could not be found
		RSCacheEntry ce;
		synchronized(cache)
		{
			ce = (RSCacheEntry)cache.get(key);
		}
		if(ce == null) return null;

		// reset the refresh time
		ce.lastUsed = new java.util.Date().getTime();
		
		// return the ResultSet
		return ce.rs;
	}
	
	public void removeResultSet(String key)
	{
		// remove the Statement and Connection
		RSCacheEntry ce;
		synchronized(cache)
		{
			ce = (RSCacheEntry)cache.get(key);
		}
		try
		{
			Statement stmt = ce.rs.getStatement();
			if(stmt != null)
			{
				Connection con = stmt.getConnection();
				stmt.close();
				con.close();
			}
		}
		catch(Exception e) {}

		// remove the ResultSetCacheEntry
		synchronized(cache)
		{
			cache.remove(key);
		}
	}	
	
	// currently just tests if any of the cached ResultSets have timed out
	// every ten seconds. It might be more efficient to only check at the
	// refreshTimeout of the earliest timout.
	public void run()
	{
		while(!stop)
		{
			try
			{
				synchronized(cache)
				{
					long curr = new java.util.Date().getTime();
					Iterator itr = cache.entrySet().iterator();
					
					while(itr.hasNext())
					{
						Map.Entry entry = (Map.Entry)itr.next();
						String key = (String)entry.getKey();
						RSCacheEntry ce = (RSCacheEntry)entry.getValue();
						if(curr > (ce.lastUsed + (1000*ce.refreshTimeout)))
						{
							// remove the ResultSetCacheEntry, then the Statement and Connection
							itr.remove();
							Statement stmt = ce.rs.getStatement();
							if(stmt != null)
							{
								Connection con = stmt.getConnection();
								stmt.close();
								con.close();
							}
						}
					}
				}

				// sleep for ten seconds
				t.sleep(10000);
			}	
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void stop()
	{
		stop = true;
	}

	public void finalize()
	{
		stop();
	}
}
