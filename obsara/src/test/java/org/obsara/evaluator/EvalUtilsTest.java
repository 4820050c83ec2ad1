package org.obsara.evaluator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EvalUtilsTest {

    @Test
    public void numbersArePlainDecimals() {
        // BuildFilterProcess puts a number unquoted into SQL, so only sign, digits and one '.' pass
        assertTrue(EvalUtils.isNumber("-1.5"));
        assertTrue(EvalUtils.isNumber(".5"));
        assertFalse(EvalUtils.isNumber("NaN"));
        assertFalse(EvalUtils.isNumber("1e5"));
        assertFalse(EvalUtils.isNumber("1.2.3"));
        assertFalse(EvalUtils.isNumber("-"));

        assertEquals("100000000000000000000", EvalUtils.toStr(1e20));
        assertEquals("0.000015", EvalUtils.toStr(new Double(1.5e-5)));
        assertEquals("0", EvalUtils.toStr(-0.0));
    }

    @Test
    public void symbolsAndADOMNames() {
        // looks like a symbol, but 'x' is no valid specifier: Node reports Symbol's error for it
        assertTrue(EvalUtils.looksLikeSymbol("xv:a"));
        assertFalse(EvalUtils.isSymbol("xv:a"));
        assertTrue(EvalUtils.isSymbol("s:/cart/total"));
        assertTrue(EvalUtils.isSymbol("..f:qty"));
        assertFalse(EvalUtils.looksLikeSymbol("true"));
        assertFalse(EvalUtils.looksLikeSymbol("a + b"));

        assertTrue(EvalUtils.isADOMName("orders"));
        assertTrue(EvalUtils.isADOMName("r:/orders"));
        assertFalse(EvalUtils.isADOMName("orders.item"));
        assertFalse(EvalUtils.isADOMName("f:orders"));
        assertFalse(EvalUtils.isADOMName("true"));
    }

    @Test
    public void stringConstants() throws Exception {
        assertEquals("it's", EvalUtils.getValueOfStringConstant("'it''s'", '\''));
        assertFalse(EvalUtils.isString("'it's'"));
        try {
            EvalUtils.getValueOfStringConstant("'it's'", '\'');
            fail("a single quote inside the constant");
        }
        catch (InvalidEntityException ex) {
            assertEquals("INVALID_STRING_CONSTANT", ex.getMessage());
        }
        assertEquals("1.50", EvalUtils.getConstant("1.50"));
        try {
            EvalUtils.getConstant("abc");
            fail("no constant");
        }
        catch (InvalidEntityException ex) {
            assertEquals("INVALID_CONSTANT", ex.getMessage());
        }
    }
}
