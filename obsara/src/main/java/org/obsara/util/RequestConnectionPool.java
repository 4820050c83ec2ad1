/*
 * Stores one connection and SQL string per key, with a shared cursor over all entries: top()
 * starts a walk, each true from next() selects an entry, and the no-argument getters read that
 * entry.
 */
package org.obsara.util;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class RequestConnectionPool
	{
	private HashMap pool = new HashMap();
	private Iterator itr = null;
	private Map.Entry e = null;
	
	protected void add(String key, Connection conn, String sql)
		{
		// A key already present keeps its first connection and SQL, and later adds with that key
		// are ignored.
		if(pool.get(key) != null)
			return;
			
		pool.put(key, new CPEntry(conn, sql));
		}
	
	protected Connection getConnection(String key)
		{
		CPEntry cpe = (CPEntry)pool.get(key);

		return cpe==null ? null : cpe.conn;
		}
		
	protected void top()
		{
		itr =  pool.entrySet().iterator();
		}
	
	protected boolean next()
		{
		// top() must be called before this.
		if(itr.hasNext())
			{
			e = (Map.Entry)itr.next();
			return true;
			}
		
		return false;
		}
	
	protected Connection getConnection()
		{
		return ((CPEntry)(e.getValue())).conn;
		}
	
	protected String getSQL()
		{
		return ((CPEntry)(e.getValue())).sql;
		}
	}
