package org.obsara.evaluator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.exception.ObsaRaException;
import org.obsara.process.MemoryProcessBlock;
import org.obsara.process.MemoryProcessRecord;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaSession;

/**
 * MScript in configuration values: each value goes through ConfigParameter.resolve(request), which
 * hands it to MScriptResolver with the request's MMSymbolResolver; conditions go through
 * ConfigParameter.expressionValue().evalBool() as precond/if do.
 */
public class MScriptResolverTest {

    /** DummyRequest with an in-memory session (page and session variables) and request parameters. */
    static class TestRequest extends DummyRequest {
        final HashMap params = new HashMap();

        TestRequest() {
            final HashMap attrs = new HashMap();
            mmsession = new ObsaRaSession() {
                public void setAttribute(String name, Object value) { attrs.put(name, value); }
                public Object getAttribute(String name) { return attrs.get(name); }
                public void removeAttribute(String name) { attrs.remove(name); }
                public String getId() { return "test"; }
            };
        }

        public String getPlainParameter(String name) {
            return (String)params.get(name);
        }
    }

    private TestRequest request;
    private MMSymbolResolver sr;

    @Before
    public void setUp() throws Exception {
        request = new TestRequest();
        sr = request.getSymbolResolver();
        sr.setValue("v:n", "7");
    }

    private String resolve(String value) throws ConfigParameterException {
        return new ConfigParameter("value", value).resolve(request).stringValue();
    }

    private boolean condition(String value) throws EvaluationException {
        return new ConfigParameter("precond", value).expressionValue().evalBool(request.getSymbolResolver());
    }

    @Test
    public void arithmeticAndStringExpressionsInAConfigValue() throws Exception {
        // '*' binds before '+'; numbers render without exponent and without a ".0" for whole values
        assertEquals("Total: 7.5 EUR", resolve("Total: @(2 * 3 + 1.5) EUR"));
        assertEquals("3|2.5", resolve("@(6 / 2)|@(10 / 4)"));
        // operators of one level group from the left
        assertEquals("5|2|9", resolve("@(10 - 3 - 2)|@(16 / 4 / 2)|@(10 - 3 + 2)"));
        // quoted constants lose their quotes and doubled quotes; '+' of two texts joins them
        assertEquals("it's ok", resolve("@('it''s' + ' ' + 'ok')"));
        // '+' adds only when one side is numeric: untyped symbols are text, n: makes them numbers
        assertEquals("77|14|8", resolve("@(v:n + v:n)|@(nv:n + nv:n)|@(v:n + 1)"));
    }

    @Test
    public void conditions() throws Exception {
        sr.setValue("s:role", "admin");
        assertTrue(condition("n:n > 5 and s:role = 'admin'"));
        assertFalse(condition("v:n > 10 or s:role != 'admin'"));
        assertTrue(condition("v:n in [1, 7, 9]"));
        // after a star the pattern's text may match a later occurrence
        assertTrue(condition("'v1.2.pdf' wmatch '*.pdf'"));
        assertFalse(condition("'v1.2.pdf.bak' wmatch '*.pdf'"));
        // text compared with a number is compared as a number: '7' < 10, although "7" > "10" as text
        assertTrue(condition("v:n < 10"));
        // a symbol with no value counts as 0 in a numeric comparison
        assertTrue(condition("v:unset < 1"));
        assertEquals("big|false", resolve("@(v:n >= 5 ? 'big' : 'small')|@not(v:n > 5)"));
    }

    @Test
    public void symbolsOfEachPrefix() throws Exception {
        sr.setValue("v:a", "1");
        sr.setValue("p:b", "2");
        sr.setValue("s:c", "3");
        request.params.put("d", "4");

        HashMap call = new HashMap();
        call.put("e", "5");
        sr.pushTCall(call);

        MemoryProcessBlock block = new MemoryProcessBlock(new String[] { "f" }) {};
        MemoryProcessRecord rec = new MemoryProcessRecord();
        rec.setFieldValues(new String[] { "6" });
        block.addRecord(rec);
        sr.pushProcessRecord(new ProcessRecord(block));

        ADOMNode item = new ADOMNode("item");
        item.setNodeValue("g", "7");
        item.addAttribute("h", "8");
        sr.pushADOMNode(item);

        assertEquals("1 2 3 4 5 6 7 8", resolve("@(v:a) @(p:b) @(s:c) @(i:d) @(c:e) @(f:f) @(a:g) @(a:@h)"));

        // without a prefix: ADOM node, process record, variable pool, call, page, session, request
        assertEquals("7 6 1 5 2 3 4", resolve("@(g) @(f) @(a) @(e) @(b) @(c) @(d)"));

        // q: doubles single quotes, for values put into quoted SQL or MScript text
        sr.setValue("v:name", "O'Neil");
        assertEquals("O''Neil", resolve("@(qv:name)"));
    }

    @Test
    public void builtInFunctions() throws Exception {
        assertEquals("ab|2|4|7|v|ABC", resolve(
            "@trim('  ab  ')|@pos('b', 'abc')|@len('abcd')|@max(3, v:n)|@sstra('k=v', '=')|@ucase('abc')"));

        // set() stores the value in the number format of the evaluator. It writes to the symbol
        // named by its first argument's value.
        sr.setValue("v:ptr", "v:target");
        assertEquals("", resolve("@set(v:ptr, 2 * 3)"));
        assertEquals("6", sr.getValue("v:target"));

        sr.setValue("v:xml", "<r xmlns:p='urn:x'><p:i>a</p:i><p:i>b</p:i><i>c</i></r>");
        assertEquals("2", resolve("@xpath(v:xml, 'count(//p:i)')"));

        // chrcode of a character outside ASCII; an empty text among the texts to find matches nothing
        assertEquals("233|a-c", resolve("@chrcode('\u00e9')|@repl('abc', ['x', 'b', ''], ['y', '-', 'z'])"));
        // an array that was only built, not yet evaluated
        assertEquals("1,2", new Array("1, 2").toString());
    }

    @Test(timeout = 20000)
    public void shellexecRunsACommand() throws Exception {
        // the command writes more than a pipe holds
        assertEquals("3", resolve("@shellexec('sh', ['-c', 'head -c 300000 /dev/zero; exit 3'], true)"));
        // without waiting the command goes on running
        assertEquals("0", resolve("@shellexec('sleep', ['5'], false)"));
    }

    @Test
    public void malformedExpressionFailsTheConfigValue() throws Exception {
        assertRootCause("INVALID_STRING_CONSTANT", "@(abc-def + 1)");
        assertRootCause(Symbol.INVALID_CHARACTER, "@(xv:a + 1)");

        sr.setValue("v:s", "abc");
        try {
            condition("v:s > 1");
            fail("no error for a text compared with a number");
        }
        catch (EvaluationException ex) {
            assertEquals("INVALID_OPERAND_FOR_NUMERIC_COMPARISON", ex.getMessage());
        }
    }

    private void assertRootCause(String id, String value) {
        try {
            resolve(value);
            fail("no error for " + value);
        }
        catch (ConfigParameterException ex) {
            assertEquals("INVALID_CONFIGURATION_PARAMETER_VALUE", ex.getMessage());
            Exception e = ex;
            while (e instanceof ObsaRaException && ((ObsaRaException)e).getRootCause() != null) {
                e = ((ObsaRaException)e).getRootCause();
            }
            assertTrue(e instanceof ParsingException);
            assertEquals(id, e.getMessage());
        }
    }

    @Test(timeout = 5000)
    public void multiLineScriptsAndStatements() throws Exception {
        // a value of several lines, as scripts and SQL are written in the configuration
        assertEquals("a 7\nb 8", resolve("a @(v:n)\nb @(v:n + 1)"));
        MScriptResolver mr = new MScriptResolver("SELECT @(v:n);\nSELECT 2", sr, ';');
        assertEquals("SELECT 7", mr.nextStatement().trim());
        assertEquals("SELECT 2", mr.nextStatement().trim());
    }
}
