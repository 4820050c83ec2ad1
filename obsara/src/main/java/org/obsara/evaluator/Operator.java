/*
 * Defines integer codes for the expression operators and maps them to and from their source text
 * and to the precedence levels OPNode uses to split expressions. Codes are grouped by tens per
 * family, but the levels, not the codes, decide how tightly an operator binds.
 */
package org.obsara.evaluator;

public class Operator
{
    public static final int NULL                = 0;
    public static final int MULTIPLY            = 1;
    public static final int DIVIDE              = 2;

    public static final int ADD                 = 11;
    public static final int SUBTRACT            = 12;

    public static final int EQ                  = 21;
    public static final int NE                  = 22;
    public static final int GT                  = 23;
    public static final int GE                  = 24;
    public static final int LT                  = 25;
    public static final int LE                  = 26;

    public static final int MATCH               = 27;
    public static final int WMATCH              = 28;
    public static final int LIKE                = 29;
    public static final int INCLUDE             = 30;

    public static final int AND                 = 41;
    public static final int OR                  = 42;

    public static final int QMARK               = 51;
    public static final int SEMICOL             = 52;
    public static final int COLUMN              = 53;

    public static final int IN                  = 61;

    /**
     * Highest value getOperatorLevel returns, and the level OPNode starts splitting at.
     */
    public static final int MAXLEVEL            = 8;

    /**
     * Lower levels bind tighter: OPNode splits at the highest level present, so '?' at 8 ends up
     * nearest the root, while ';' at 1 binds tighter even than '*' and '/' at 2. Every code not
     * listed, including the comparisons, the pattern operators and IN, shares level 4, between
     * '+'/'-' and AND.
     */
    public static int getOperatorLevel(int opr)
    {
        switch(opr)
        {
            case Operator.NULL      : return 0;
            case Operator.SEMICOL   : return 1;
            case Operator.QMARK     : return 8;
            case Operator.MULTIPLY  :
            case Operator.DIVIDE    : return 2;
            case Operator.ADD       :
            case Operator.SUBTRACT  : return 3;
            case Operator.AND       : return 5;
            case Operator.OR        : return 6;
            case Operator.COLUMN    : return 7;
            default                 : return 4;
        }
    }

    /**
     * Word operators are matched case-sensitively, so "and" is accepted but "AND" is not; several
     * spellings share a code, e.g. "<>" and "!=" both give NE, and "=" and "==" both give EQ.
     */
    public static int getOperatorAsInt(String opr)
        throws InvalidEntityException
    {
        // A single character not in the switch falls out of it and reaches the exception below,
        // since the else-if chain is skipped.
        if (opr.length() == 1)
        {
            switch(opr.charAt(0))
            {
                case '*' : return Operator.MULTIPLY;
                case '/' : return Operator.DIVIDE;
                case '+' : return Operator.ADD;
                case '-' : return Operator.SUBTRACT;
                case '=' : return Operator.EQ;
                case '>' : return Operator.GT;
                case '<' : return Operator.LT;
                case '?' : return Operator.QMARK;
                case ':' : return Operator.COLUMN;
                case ';' : return Operator.SEMICOL;
	    }
        }

        else if (opr.equals("&&"))
        {
            return Operator.AND;
        }

        else if (opr.equals("||"))
        {
            return Operator.OR;
        }

        else if (opr.equals("and"))
        {
            return Operator.AND;
        }

        else if (opr.equals("or"))
        {
            return Operator.OR;
        }

        else if (opr.equals(">="))
        {
            return Operator.GE;
        }

        else if (opr.equals("<="))
        {
            return Operator.LE;
        }

        else if (opr.equals("!="))
        {
            return Operator.NE;
        }

        else if (opr.equals("<>"))
        {
            return Operator.NE;
        }

        else if (opr.equals("=="))
        {
            return Operator.EQ;
        }

        else if (opr.equals("like"))
        {
            return Operator.LIKE;
        }

        else if (opr.equals("include"))
        {
            return Operator.INCLUDE;
        }

        else if (opr.equals("match"))
        {
            return Operator.MATCH;
        }

        else if (opr.equals("wmatch"))
        {
            return Operator.WMATCH;
        }

        else if (opr.equals("in"))
        {
            return Operator.IN;
        }

        // Any text not matched above ends here.
        throw new InvalidEntityException("Invalid operator: " + "'" + opr + "'");
    }

    /**
     * Returns one canonical spelling per code, so aliases do not survive a parse and print: "<>"
     * prints back as "!=" and "and" as "&&". NULL and unknown codes give an empty string.
     */
    public static String getOperatorAsString(int opr)
    {
        switch (opr)
        {
            case MULTIPLY     : return "*";
            case DIVIDE       : return "/";

            case ADD          : return "+";
            case SUBTRACT     : return "-";

            case EQ           : return "=";
            case GT           : return ">";
            case GE           : return ">=";
            case LT           : return "<";
            case LE           : return "<=";
            case NE           : return "!=";

            case MATCH        : return "match";
            case WMATCH       : return "wmatch";
            case LIKE         : return "like";
            case INCLUDE      : return "include";

            case AND          : return "&&";
            case OR           : return "||";

            case QMARK        : return "?";
            case COLUMN       : return ":";
            case SEMICOL      : return ";";

            case IN           : return "in";
	    default           : return "";
        }
    }
}
