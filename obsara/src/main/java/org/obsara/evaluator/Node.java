/*
 * Holds one operand of an expression as trimmed source text and turns it into a typed value on the
 * first evaluate or toString call. The value can be a Boolean, a Double, an Array, an Expression,
 * a Function, a Symbol, a quoted string, or a RemoveInstructionException that evaluate rethrows.
 * Evaluable values are evaluated against the given SymbolResolver, and other values are returned
 * as they are.
 */
package org.obsara.evaluator;

/**
 * This represents a node. A node can wrap a function, symbol or a constant value.
 */
public class Node implements Evaluable {

    private int operator = 0;
    private String str;
    private boolean parsed = false;
    private Object value = null;

    /**
     * Trimming lets the first-character checks in parse see the first non-blank character.
     */
    public Node(String str) {
        this.str = str.trim();
    }

    /**
     * The function is already built, so str stays null and toString relies on value.
     */
    public Node(Function func) {
        value = func;
        parsed = true;
    }

    /**
     * Answers true only for numeric values. An unparsed text node still has a null value, so it
     * answers false.
     */
    public boolean isNC() {
        if (value == null) {
            return false;
        } else if (value instanceof Double) {
            return true;
        } else if (value instanceof Symbol && ((Symbol)value).getDataType() == 'n') {
            return true;
        } else if (value instanceof Function && ((Function)value).getDataType() == 'n') {
            return true;
        }
        return false;
    }

    public Object evaluate(SymbolResolver sr) throws EvaluationException {
        parse();
        if (value instanceof RemoveInstructionException) {
            throw (RemoveInstructionException)value;
        } else if (value instanceof Evaluable) {
            return ((Evaluable)value).evaluate(sr);
        } else {
            return value;
        }
    }

    private void parse() throws ParsingException {
        if (parsed) {
            return;
        }
        // The flag is set before any throw, so a failed parse is not retried. Later evaluate calls
        // then return the null value.
        parsed = true;
        if (str.length() == 0) {
            throw new ParsingException("MISSING_SYMBOL_OR_CONSTANT");
        }
        if (str.equals("")) {
            value = new RemoveInstructionException("DEFINITION");
            return;
        } else if (str.equals("")) {
            value = new RemoveInstructionException("LINE");
            return;
        } else if (str.equals("true")) {
            value = new Boolean(true);
            return;
        } else if (str.equals("false")) {
            value = new Boolean(false);
            return;
        } else {
            // If the Double constructor rejects text that passed isNumber, control falls through
            // to the bracket and symbol checks.
            if (EvalUtils.isNumber(str)) {
                try {
                    value = new Double(str);
                    return;
                } catch (Exception e) {
                } // ignore
            }
            // The first and last characters are stripped, so "[1,2]" becomes an Array of "1,2".
            if (str.charAt(0) == '[') {
                value = new Array(str.substring(1,str.length() - 1));
                return;
            } else if (str.charAt(0) == '(') {
                value = new Expression(str.substring(1,str.length() - 1));
                return;
            } else if (str.charAt(0) != '\'' && str.indexOf('(') > -1) {
                value = new Function(str);
                return;
            } else {
                if (EvalUtils.looksLikeSymbol(str)) {
                    Symbol sym = new Symbol(str);
                    if (sym.getError() != null) {
                        throw new ParsingException(sym.getError(),new String[] {str},null);
                    } else {
                        value = sym;
                    }
                } else {
                    value = new String(getStringValue());
                }
            }
        }
    }

    /**
     * Parse failures are printed, not thrown. String values are re-quoted with inner quotes
     * doubled, so it's becomes 'it''s'.
     */
    public String toString() {
        try {
            if (!parsed) {
                parse();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value instanceof Evaluable) {
            return value.toString();
        }
        if (value instanceof String) {
            return "'" + value.toString().replaceAll("'","''") + "'";
        }
        if (value instanceof Double) {
            return EvalUtils.toStr(value);
        }
        return (value == null) ? str : value.toString();
    }

    public void setOperator(int value) {
        this.operator = value;
    }

    public int getOperator() {
        return operator;
    }

    /**
     * Reads the raw text as a string constant delimited by single quotes.
     */
    public String getStringValue() throws InvalidEntityException {
        return EvalUtils.getValueOfStringConstant(str,'\'');
    }

    public static void main(String[] args) {
    }
}
