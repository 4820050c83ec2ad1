/*
 * Checks that ResultSetCache removes an expired entry whose connection has already been closed.
 */
package org.obsara.mmcomp.reldb;

import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class ResultSetCacheTest {

    @Test(timeout = 30000)
    public void anExpiredEntryWhoseConnectionIsClosedIsRemoved() throws Exception {
        // An unnamed H2 in-memory database belongs to this connection only, so closing it leaves
        // the result set unusable.
        Connection con = DriverManager.getConnection("jdbc:h2:mem:");
        ResultSet rs = con.createStatement().executeQuery("SELECT 1");
        con.close();
        ResultSetCache cache = ResultSetCache.getInstance();
        cache.addResultSet("closed", rs, 0);
        // the cache looks for expired entries every ten seconds
        for (int i = 0; i < 250 && cache.getResultSet("closed") != null; i++)
            Thread.sleep(100);
        assertNull(cache.getResultSet("closed"));
    }
}
