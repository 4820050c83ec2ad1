package org.obsara.evaluator;

import java.math.BigDecimal;

import org.obsara.util.XString;

/**
 * Static helpers of the MScript evaluator: classifying the text of a node (number, boolean,
 * string constant, symbol, ADOM name), converting values between the evaluator's types and
 * rendering them as text.
 */
public class EvalUtils
{
    // Scope letters an ADOM name may carry before ':' (request, session, application)
    private static final String ADOM_SCOPE_CHARS = "rsa";

    /**
     * A plain decimal number: an optional sign, digits and at most one '.', with at least one
     * digit. No exponent, no "NaN" or "Infinity" and no type suffix, so a number passes unquoted
     * into SQL text (BuildFilterProcess) as it is.
     */
    public static boolean isNumber(String s)
    {
        if (s == null || s.length() == 0)
            return false;

        // A lone sign such as "-" has no digit and fails the final check. "1." and ".5" pass.
        int i = 0;
        char c = s.charAt(0);
        if (c == '-' || c == '+')
            i++;

        boolean digitFound = false;
        boolean dotFound = false;

        for (; i < s.length(); i++)
        {
            c = s.charAt(i);
            if (c >= '0' && c <= '9')
            {
                digitFound = true;
            }
            else if (c == '.' && !dotFound)
            {
                dotFound = true;
            }
            else
            {
                return false;
            }
        }
        return digitFound;
    }

    /**
     * "true" or "false" in any letter case.
     */
    public static boolean isBoolean(String s)
    {
        if (s == null)
            return false;
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false");
    }

    /**
     * A string constant enclosed in single quotes, every quote inside it doubled: 'it''s'.
     */
    public static boolean isString(String s)
    {
        return unquote(s, '\'') != null;
    }

    /**
     * Has the shape of a symbol: an optional prefix of letters and depth dots ended by ':', and a
     * name made of the characters Symbol allows, or the name "." alone. Numbers and the literals
     * true and false do not look like symbols. Whether the prefix letters and the name are valid
     * is left to Symbol, which reports the error (see isSymbol).
     */
    public static boolean looksLikeSymbol(String s)
    {
        if (s == null || s.length() == 0)
            return false;
        if (s.equals("true") || s.equals("false"))
            return false;
        if (isNumber(s))
            return false;

        // x is -1 when there is no ':'. The prefix loop then does not run and the whole string is
        // the name.
        int x = s.indexOf(':');
        for (int i = 0; i < x; i++)
        {
            char c = s.charAt(i);
            if (c != '.' && !Character.isLetter(c))
                return false;
        }

        String name = s.substring(x + 1);
        // An empty name after the prefix, as in "s:", is accepted here. Symbol decides whether it
        // is valid.
        if (name.length() == 0 || name.equals("."))
            return true;

        if (Symbol.SYMBOL_VALID_FIRST_CHARS.indexOf(name.charAt(0)) == -1)
            return false;

        for (int i = 1; i < name.length(); i++)
        {
            if (Symbol.SYMBOL_VALID_BODY_CHARS.indexOf(name.charAt(i)) == -1)
                return false;
        }
        return true;
    }

    /**
     * Looks like a symbol and Symbol finds no error in it: valid source, data type and depth
     * specifiers and a valid name. ADOM paths such as s:/cart/total are symbols too.
     */
    public static boolean isSymbol(String s)
    {
        if (!looksLikeSymbol(s))
            return false;
        return new Symbol(s).getError() == null;
    }

    /**
     * The name of an ADOM with an optional scope prefix and an optional leading '/': orders,
     * r:orders, s:/cart. The name itself follows the entity identifier rules of Conventions, so
     * it holds no node path; the literals true and false are no ADOM names.
     */
    public static boolean isADOMName(String s)
    {
        if (s == null || isBoolean(s))
            return false;

        String name = s;
        int x = s.indexOf(':');
        if (x > -1)
        {
            // A ':' at index 0 leaves no scope letters and is rejected. Each letter before ':'
            // must be r, s or a; repeats are not checked, so "rr:x" passes.
            if (x == 0)
                return false;
            for (int i = 0; i < x; i++)
            {
                if (ADOM_SCOPE_CHARS.indexOf(s.charAt(i)) == -1)
                    return false;
            }
            name = s.substring(x + 1);
        }
        // Only one leading '/' is removed. A '/' after it fails isValidEntityIdentifier.
        if (name.length() > 0 && name.charAt(0) == '/')
            name = name.substring(1);

        return Conventions.isValidEntityIdentifier(name);
    }

    /**
     * Returns the value of a string constant enclosed in the given quote, without the enclosing
     * quotes and with doubled quotes reduced: 'it''s' gives it's. A missing enclosing quote or a
     * quote inside that is not doubled is an error.
     */
    public static String getValueOfStringConstant(String str, char quote)
        throws InvalidEntityException
    {
        String result = unquote(str, quote);
        if (result == null)
            throw new InvalidEntityException("INVALID_STRING_CONSTANT", new String[] { str }, null);
        return result;
    }

    /**
     * Null when str is not a valid string constant in the given quote.
     */
    private static String unquote(String str, char quote)
    {
        if (str == null || str.length() < 2
            || str.charAt(0) != quote || str.charAt(str.length() - 1) != quote)
            return null;

        String result = str.substring(1, str.length() - 1);
        // With no quote inside, no doubled quotes need reducing, so the inner text is returned as
        // it is.
        if (result.indexOf(quote) == -1)
            return result;

        StringBuffer buf = new StringBuffer(result.length());
        int lengthMinusOne = result.length() - 1;
        for (int i = 0; i < result.length(); i++)
        {
            char c = result.charAt(i);
            buf.append(c);
            if (c == quote)
            {
                // An encoded quote is doubled; a single one ends the constant too early
                if (i == lengthMinusOne || result.charAt(i + 1) != quote)
                    return null;
                // Skips the second quote of the pair, so the inner text a''b gives a'b.
                i++;
            }
        }
        return buf.toString();
    }

    /**
     * Extracts the value of a constant: a boolean is returned as written, a string constant
     * without its quotes, a number as written. Anything else is an error.
     */
    public static String getConstant(String str)
        throws InvalidEntityException
    {
        if (str == null || str.length() == 0)
            throw new InvalidEntityException("INVALID_CONSTANT");

        // The letter case is kept as written.
        if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false"))
            return str;

        if (str.charAt(0) == '\'')
            return getValueOfStringConstant(str, '\'');

        try
        {
            // Double.parseDouble takes more than isNumber does, for example "1e3", "NaN",
            // "Infinity" and surrounding blanks, and all of these are returned unchanged.
            Double.parseDouble(str);
            return str;
        }
        catch (NumberFormatException ex)
        {
            throw new InvalidEntityException("INVALID_CONSTANT", new String[] { str }, null);
        }
    }

    /**
     * Only "true", in any letter case, is true.
     */
    public static boolean getBoolean(String s)
    {
        return s != null && s.equalsIgnoreCase("true");
    }

    /**
     * An empty text is 0, as for a symbol that holds no value yet.
     */
    public static double getNumber(String s)
        throws EvaluationException
    {
        String t = s.trim();
        if (t.length() == 0)
            return 0;
        try
        {
            return Double.parseDouble(t);
        }
        catch (NumberFormatException ex)
        {
            throw new EvaluationException("MSCRIPT_ERROR_INVALID_NUMBER_ENCOUNTERED", new String[] { s }, ex);
        }
    }

    /**
     * The numeric value of an evaluated operand. An empty text is 0; text that is not a number
     * throws NumberFormatException.
     */
    public static Double doubleValue(Object o)
    {
        if (o instanceof Double)
            return (Double) o;
        if (o instanceof Number)
            return new Double(((Number) o).doubleValue());

        String s = toStr(o).trim();
        if (s.length() == 0)
            return new Double(0);
        // new Double takes the same forms as Double.parseDouble, so "1e3" gives 1000.
        return new Double(s);
    }

    /**
     * Replaces every single quote with two, for a value put into a single-quoted constant.
     * Null gives null.
     */
    public static String doubleTheQuotes(String s)
    {
        return s == null ? null : XString.replace(s, "'", "''");
    }

    /**
     * The text of an evaluated value. Null gives "", Doubles render in the number format of
     * toStr(double).
     */
    public static String toStr(Object o)
    {
        if (o == null)
            return "";
        if (o instanceof Double)
            return toStr(((Double) o).doubleValue());
        return o.toString();
    }

    /**
     * The evaluator's number format: plain decimal notation with no exponent and no trailing
     * zeros, so whole numbers have no fraction: 3.0 gives "3", 2.50 gives "2.5", 1.5E-5 gives
     * "0.000015". NaN and the infinities keep Java's names.
     */
    public static String toStr(double d)
    {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return Double.toString(d);
        // Zero, including -0.0, is returned as "0" without going through BigDecimal.
        if (d == 0)
            return "0";
        // BigDecimal.valueOf works from Double.toString, so 0.1 gives "0.1", not the full binary
        // expansion.
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
