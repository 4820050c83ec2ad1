package org.obsara.mmcomp.reldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.log.DummyLogger;
import org.obsara.servlet.DummyRequest;

/**
 * How a {call ...} statement of a reldb query is turned into a callable statement: *symbol is an
 * IN parameter, **symbol OUT, ***symbol IN OUT, and a bare ? (or "? :=") an Oracle cursor whose
 * rows become the result of the query. The statement here records the calls made on it, as an
 * Oracle driver would receive them.
 */
public class StoredProcedureCallTest {

    /**
     * Every call made on the statement proxy, in order, as "name[args]"; the assertions compare
     * the whole list, so the order of set and register calls is part of what is tested.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * A ResultSet that does nothing; only its identity is checked, as the object getObject hands
     * back.
     */
    private final ResultSet cursor = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ResultSet.class }, (proxy, method, args) -> null);

    /**
     * Each call is recorded. getObject returns the cursor, and getString returns "out" plus the
     * index, e.g. getString(2) gives "out2", so a read-back value shows which index it came from.
     * Every other method returns null.
     */
    private CallableStatement statement() {
        return (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CallableStatement.class }, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    if (method.getName().equals("getObject")) return cursor;
                    if (method.getName().equals("getString")) return "out" + args[0];
                    return null;
                });
    }

    @Test
    public void inOutAndInOutParametersAreSetRegisteredAndReadBack() throws Exception {
        DummyRequest request = new DummyRequest();
        MMSymbolResolver sr = request.getSymbolResolver();
        sr.setValue("v:a", "A");
        sr.setValue("v:c", "C");
        // Each *, ** and *** symbol becomes one ?, numbered from 1 in order of appearance, and the
        // quoted literal is kept. The rewritten string has two spaces after "call".
        StoredProcedureCall call = new StoredProcedureCall("{call P(*v:a, **v:b, ***v:c, 'lit')}", new DummyLogger());
        assertEquals("{call  P(?,?,?,'lit')}", call.getCallString());
        assertFalse(call.hasResultSetOutput());

        CallableStatement stmt = statement();
        call.registerParams(stmt, request);
        call.retrieveOutputValues(stmt, request);
        // For the IN OUT parameter, registerOutParameter comes before setString on the same index.
        // Only the ** and *** parameters are read back, in index order.
        assertEquals(Arrays.asList("setString[1, A]", "registerOutParameter[2, " + Types.VARCHAR + "]",
                "registerOutParameter[3, " + Types.VARCHAR + "]", "setString[3, C]", "getString[2]", "getString[3]"), calls);
        // v:c went in as "C" and comes back holding the value read from index 3.
        assertEquals("out2", sr.getValue("v:b"));
        assertEquals("out3", sr.getValue("v:c"));
    }

    @Test
    public void anOracleCursorParameterGivesTheResultSet() throws Exception {
        DummyRequest request = new DummyRequest();
        request.getSymbolResolver().setValue("v:p", "A");
        // the function form: the driver runs {call X} as BEGIN X; END;
        StoredProcedureCall call = new StoredProcedureCall("{call ? := ITEMS_OF(*v:p)}", new DummyLogger());
        // In the function form the cursor ? is index 1, ahead of the IN parameter.
        assertEquals("{call  ? := ITEMS_OF(?)}", call.getCallString());
        assertTrue(call.hasResultSetOutput());
        CallableStatement stmt = statement();
        call.registerParams(stmt, request);
        assertSame(cursor, call.retrieveResultSet(stmt));
        // The cursor is registered as CURSOR and read back with getObject on the same index.
        assertEquals(Arrays.asList("registerOutParameter[1, " + oracle.jdbc.OracleTypes.CURSOR + "]", "setString[2, A]",
                "getObject[1]"), calls);

        // the procedure form: the cursor is the OUT parameter in the place of the ?
        calls.clear();
        // The same proxy is reused with the log cleared. Here the cursor takes index 2, its place
        // in the argument list.
        call = new StoredProcedureCall("{call ITEMS(*v:p, ?)}", new DummyLogger());
        assertEquals("{call  ITEMS(?,?)}", call.getCallString());
        call.registerParams(stmt, request);
        call.retrieveResultSet(stmt);
        assertEquals(Arrays.asList("setString[1, A]", "registerOutParameter[2, " + oracle.jdbc.OracleTypes.CURSOR + "]",
                "getObject[2]"), calls);
    }
}
