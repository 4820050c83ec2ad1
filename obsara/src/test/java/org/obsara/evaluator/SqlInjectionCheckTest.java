package org.obsara.evaluator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.obsara.servlet.DummyRequest;

/**
 * The SQL injection check that the reldb jobs switch on for their statements: a value resolved
 * inside a quoted SQL literal has its quotes doubled, once, so it cannot end the literal. A script
 * of several lines is cut into statements at the ';' outside literals after the values are in.
 */
public class SqlInjectionCheckTest {

    private static String statements(String sql, boolean check, MMSymbolResolver sr) throws Exception {
        MScriptResolver resolver = new MScriptResolver(sql, sr, ';');
        resolver.setSqlInjectionCheck(check);
        StringBuilder out = new StringBuilder();
        for (String s = resolver.nextStatement(); s != null; s = resolver.nextStatement())
            out.append(s.trim()).append('|');
        return out.toString();
    }

    @Test
    public void quotesOfAValueInsideALiteralAreDoubledOnce() throws Exception {
        MMSymbolResolver sr = new DummyRequest().getSymbolResolver();
        sr.setValue("v:name", "x'); DELETE FROM ITEM; --");
        sr.setValue("v:id", "7");
        assertEquals("INSERT INTO ITEM (NAME) VALUES ('x''); DELETE FROM ITEM; --')|SELECT 1 FROM ITEM WHERE ID = 7|",
            statements("INSERT INTO ITEM (NAME) VALUES ('@(v:name)');\nSELECT 1 FROM ITEM WHERE ID = @(v:id)", true, sr));
        // q: doubles too, but inside a literal the check does it in its place, not a second time
        assertEquals("'x''); DELETE FROM ITEM; --'|", statements("'@(qv:name)'", true, sr));
        // the check off, the value ends the literal and the rest runs as statements
        assertEquals("INSERT INTO ITEM (NAME) VALUES ('x')|DELETE FROM ITEM|--')|",
            statements("INSERT INTO ITEM (NAME) VALUES ('@(v:name)')\n", false, sr));
    }
}
