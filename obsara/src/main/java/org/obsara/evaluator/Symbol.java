/*
 * Parses a symbol reference of the form prefix:name, with '^' turned into '_', and stores an error
 * code instead of throwing; a later check can overwrite an earlier code. The prefix holds leading
 * dots that count a depth, plus at most one data-type letter and one source/target letter. The
 * name is checked character by character and marked as an adom name when it uses '/' or '.'
 * separators. getError and getErrorForTargetSymbol report the stored code in source or target
 * terms, and evaluate looks up the full text through a SymbolResolver.
 */
package org.obsara.evaluator;

public class Symbol implements Evaluable
{
    private String name;
    private String str;
    private String pfx;

    /**
     * Source/target letter and data-type letter from the prefix; both are ' ' when absent.
     */
    private char sts        = ' ';
    private char dt         = ' ';
    /**
     * Incremented for each prefix dot, so one dot gives depth 0 and -1 means no depth.
     */
    private int depth       = -1;
    private boolean isAdomName          = false;
    private String error    = null;

    public static String SYMBOL_VALID_FIRST_CHARS = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_@/";
    public static String SYMBOL_VALID_BODY_CHARS = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_@0123456789/.";

    // Errors
    public static final String MISUSED_DEPTH_SPECIFIER          = "MSCRIPT_ERROR_MISUSED_DEPTH_SPECIFIER";
    public static final String INVALID_DATA_TYPE_SPECIFIER      = "MSCRIPT_ERROR_INVALID_DATA_TYPE_SPECIFIER";
    public static final String INVALID_SOURCE_TARGET_SPECIFIER  = "MSCRIPT_ERROR_INVALID_SOURCE_TARGET_SPECIFIER";

    public static final String INVALID_CHARACTER                = "MSCRIPT_ERROR_INVALID_CHARACTER";
    public static final String INVALID_SOURCE_SPECIFIER         = "MSCRIPT_ERROR_INVALID_SOURCE_SPECIFIER";
    public static final String INVALID_TARGET_SPECIFIER         = "MSCRIPT_ERROR_INVALID_TARGET_SPECIFIER";

    public static final String MISSING_NAME                     = "MSCRIPT_ERROR_MISSING_SYMBOL_NAME";
    public static final String INVALID_SYMBOL_NAME              = "MSCRIPT_ERROR_INVALID_SYMBOL_NAME";

    public Symbol(String str)
    {
        boolean dotFound = false;
        boolean charFound = false;

        // Only the first ':' splits prefix from name; str keeps the prefix and is what evaluate
        // passes to the resolver.
        this.str =str.replace('^', '_');
        int x = this.str.indexOf(':');

        if (x == -1)
        {
            name = this.str;
            pfx = "";
        }
        else
        {
            pfx = this.str.substring(0, x);
            name = this.str.substring(x + 1);
        }

        char c;

        for (int i = 0; i < pfx.length(); i++)
        {
            c = pfx.charAt(i);

            // Dots must come before any letter, e.g. "..f:x" gives depth 1, while "f.:x" is
            // flagged as a misused depth.
            if (c == '.')
            {
                if (charFound)
                {
                    error = MISUSED_DEPTH_SPECIFIER;
                }
                depth++;
                dotFound = true;
                continue;
            }

            charFound = true;

            // A second data-type letter is an error, and a data-type letter that follows dots
            // before any source/target letter is a misused depth.
            if (c == 'n' || c == 'b' || c == 'q')
            {
                if (dt != ' ')
                {
                    error = INVALID_DATA_TYPE_SPECIFIER;
                }

                if (dotFound && sts == ' ') error = MISUSED_DEPTH_SPECIFIER;
                dt = c;
            }
            else if (c == 'i' || c == 'v' || c == 'a' || c == 'p' ||
                     c == 's' || c == 'f' || c == 'c' || c == 'r')
            {
                if (sts == ' ')
                {
                    sts = c;
                }
                else
                {
                    error = INVALID_SOURCE_TARGET_SPECIFIER;
                }
            }
            else
            {
                // Errors in the prefix do not stop parsing, so a later check may replace this
                // code.
                error = INVALID_CHARACTER;
            }
        }

        // Depth is allowed only together with the f, c or a source/target letters.
        if (depth > -1 && sts != 'f' && sts != 'c' && sts != 'a')
        {
            error = MISUSED_DEPTH_SPECIFIER;
        }

        if (name.length() == 0)
        {
            error = MISSING_NAME;
            return;
        }

        // Check if first name character is valid
        c = name.charAt(0);

        // If this is a single character, then check it
        if (name.length() == 1)
        {
            // If '.', then prefix needs to be valid
            if (c == '.')
            {
                // A lone "." is a valid name only with no source/target letter and no depth; "s:."
                // is reported as a missing name.
                if (sts != ' ' || depth > -1)
                {
                    error = MISSING_NAME;
                }

                return;
            }

            // A one-character name cannot be '/', even though '/' may start a longer name.
            if (Symbol.SYMBOL_VALID_FIRST_CHARS.indexOf(c) == -1 || c == '/')
            {
                error = INVALID_SYMBOL_NAME;
                return;
            }

            return;
        }

        if (Symbol.SYMBOL_VALID_FIRST_CHARS.indexOf(c) == -1)
        {
            error = INVALID_SYMBOL_NAME;
            return;
        }

        if (c == '/')
        {
            isAdomName = true;
        }

        for (int i = 1; i < name.length(); i++)
        {
            c = name.charAt(i);

            if (Symbol.SYMBOL_VALID_BODY_CHARS.indexOf(c) == -1)
            {
                error = INVALID_SYMBOL_NAME;
                return;
            }

            if (c == '/' || c == '.')
            {
                // If previous character is a '/' or '.' or current character is the last character,
                // then it's an error
                char pc = name.charAt(i-1);

                // A separator may not follow another separator or end the name, e.g. "a//b" and
                // "a/" are invalid while "a/b" is an adom name.
                if (pc == '/' || pc == '.' || i == name.length() - 1)
                {
                    error = INVALID_SYMBOL_NAME;
                    return;
                }

                isAdomName = true;
            }
        }

        // If it's an adom, then check the prefix which has to be 's', 'r', 'a' or blank
        if (isAdomName && " sra".indexOf(sts) == -1)
        {
            error = INVALID_SYMBOL_NAME;
        }
    }

    public boolean isAdomName()
    {
        return isAdomName;
    }

    /**
     * The combined source/target code is reported as a source error; every other code passes
     * through unchanged.
     */
    public String getError()
    {
        if (error == null) return null;

        if (error.equals(INVALID_SOURCE_TARGET_SPECIFIER))
        {
            return INVALID_SOURCE_SPECIFIER;
        }

        return error;
    }

    /**
     * As a target, the letters i and c are also rejected, and depth is allowed only with f or a;
     * e.g. "c:x" passes as a source but gives INVALID_TARGET_SPECIFIER here.
     */
    public String getErrorForTargetSymbol()
    {
        if (error != null)
        {
            if (error.equals(INVALID_SOURCE_TARGET_SPECIFIER))
            {
                return INVALID_TARGET_SPECIFIER;
            }

            return error;
        }

        if (sts == 'i' || sts == 'c') return INVALID_TARGET_SPECIFIER;

        if (depth > -1 && (sts != 'f' && sts != 'a')) return MISUSED_DEPTH_SPECIFIER;

        return null;
    }

    public Object evaluate(SymbolResolver sr)
	throws EvaluationException
    {
        int type = sr.getType(str);
        String result = sr.getValue(str);

        // DT_BOOL yields a boolean, DT_NUMBER a number, anything else a string
        if (type == SymbolResolver.DT_BOOL)
        {
            // new Boolean(String) is true only for "true" in any letter case; any other text gives
            // false.
            return new Boolean(result);
        }
        else if (type == SymbolResolver.DT_NUMBER)
        {
            return EvalUtils.doubleValue(result);
        }

        return new String(result);
    }

    public String getName()
    {
        return name;
    }

    /**
       Returns ' ', if not specified
     */
    public char getSTS()
    {
        return sts;
    }

    /**
       Returns ' ', if not specified
     */
    public char getDataType()
    {
        return dt;
    }

    /**
       Returns -1, if not specified
     */
    public int getDepth()
    {
        return depth;
    }

    public String toString()
    {
        return str;
    }

    /**
     * Prints null, because a lone "." with an empty prefix passes every check.
     */
    public static void main(String args[])
        throws Exception
    {
        Symbol sym = new Symbol(".");

        System.out.println(sym.getError());
    }
}
