package org.obsara.util;

import java.sql.Connection;

/**
 * One entry of a RequestConnectionPool: a connection and the SQL kept with it.
 */
class CPEntry
	{
	/**
	 * Package-private fields, read and written directly within org.obsara.util; sql may be null.
	 */
	Connection conn;
	String sql;

	CPEntry(Connection conn, String sql)
		{
		this.conn = conn;
		this.sql = sql;
		}
	}
