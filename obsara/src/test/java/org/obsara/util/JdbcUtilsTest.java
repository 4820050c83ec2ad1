package org.obsara.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.Test;
import org.obsara.log.DummyLogger;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaSession;

/**
 * selecT statements: the aliases v:, p:, s: and f: of the select list name the variables that the
 * first row is copied into (JdbcConnection firstSQL/lastSQL, ReldbUpdateProcess, ReldbQueryProcess).
 */
public class JdbcUtilsTest {

    @Test
    public void aliasesOfTheSelectListBecomePoolColumnNames() {
        // Only select-list aliases are rewritten: v: to vpool_, s: to spool_, p: to ppool_, f: to
        // fpool_. Aliases inside quotes and the WHERE clause stay as written.
        assertEquals("selecT MAX(ID) as vpool_last, NAME AS spool_who, 'x as v:y' as ppool_z, 1 as fpool_n FROM T WHERE A = 'b as v:c'",
            JdbcUtils.arrangeSpecialSQL("selecT MAX(ID) as v:last, NAME AS s:who, 'x as v:y' as p:z, 1 as f:n FROM T WHERE A = 'b as v:c'"));
        // an alias inside a subquery of the select list stays as written
        assertEquals("selecT (SELECT 1 as v:a FROM U) as vpool_b FROM T",
            JdbcUtils.arrangeSpecialSQL("selecT (SELECT 1 as v:a FROM U) as v:b FROM T"));
    }

    @Test
    public void theFirstRowGoesIntoPoolPageAndSessionVariables() throws Exception {
        final HashMap attrs = new HashMap();
        DummyRequest request = new DummyRequest() {
            {
                // A session backed by the attrs map, so session variables can be read back.
                mmsession = new ObsaRaSession() {
                    public void setAttribute(String name, Object value) { attrs.put(name, value); }
                    public Object getAttribute(String name) { return attrs.get(name); }
                    public void removeAttribute(String name) { attrs.remove(name); }
                    public String getId() { return "s1"; }
                };
            }
        };
        // An in-memory H2 database that exists only while this connection is open.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:jdbcutils", "sa", "")) {
            Statement stmt = con.createStatement();
            String sql = JdbcUtils.arrangeSpecialSQL(
                "selecT X as v:count, X + 1 as p:next, NULL as s:none, X as other FROM (VALUES (7), (8)) T(X) ORDER BY X");
            // Only the first row is copied. After ORDER BY that is X = 7, so p:next gets 7 + 1 =
            // 8. The unaliased column "other" sets nothing.
            JdbcUtils.setFields(stmt.executeQuery(sql), null, request, new DummyLogger());
            // H2 gives the labels in upper case, and the names keep the case of the labels
            assertEquals("7", request.getVPool().get("COUNT"));
            assertEquals("8", request.getVars().getPageVar("NEXT"));
            // A NULL column value becomes the empty string.
            assertEquals("", request.getVars().getSessionVar("NONE"));

            // without a row every variable is emptied
            JdbcUtils.setFields(stmt.executeQuery(sql.replace("ORDER BY X", "WHERE X > 8")), null, request, new DummyLogger());
            // With no rows, the variable holds "" rather than the earlier 7.
            assertEquals("", request.getVPool().get("COUNT"));
        }
    }
}
