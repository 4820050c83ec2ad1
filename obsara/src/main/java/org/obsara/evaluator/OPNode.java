/*
 * Builds and evaluates a binary expression tree from a flat run of operand nodes, where the
 * operator stored on a node joins it to the next node. The range constructor splits the run
 * recursively at the loosest-binding operator it finds through Operator.getOperatorLevel. Leaves
 * wrap a single Node, and inner nodes hold an operator with two subtrees. evaluate walks the tree
 * with a SymbolResolver and dispatches on the operator to arithmetic, concatenation, comparison,
 * pattern tests, membership, short-circuit logic and the '?', ':' and ';' forms. A ':' node yields
 * a ThenElse that the enclosing '?' node resolves.
 */
package org.obsara.evaluator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OPNode
{
    /**
     * Operator code from Operator for an inner node; on a leaf it is not used, because evaluate
     * and toString return through n first.
     */
    private int opr;
    /**
     * Left and right subtrees of an inner node; both stay null on a leaf built by either
     * constructor.
     */
    private OPNode n1 = null;
    private OPNode n2 = null;

    // Leaf nodes have it set to the bottom most values
    private Node n = null;

    public OPNode(Node n)
    {
        this.n = n;
    }

    /**
     * True only for a leaf whose node reports isNC; inner nodes return false, and this flag is
     * what pushes '+' and the comparisons toward numeric handling.
     */
    public boolean isNC()
    {
        return (n != null && n.isNC());
    }

    /**
     * Rebuilds the expression text from the leaf texts joined by the operator spelling from
     * getOperatorAsString, with no spacing added.
     */
    public String toString()
    {
        if (n != null)
        {
            return(n.toString());
        }

        if (n2 != null)
        {
            return (n1.toString() +
                    Operator.getOperatorAsString(opr) +
                    n2.toString());
        }

        return n1.toString();
    }

    /**
     * Lets the '?' case in evaluate tell whether its right subtree is a ':' node, which will
     * evaluate to a ThenElse.
     */
    public boolean isThenElse()
        throws EvaluationException
    {
        return (opr == Operator.COLUMN)? true : false;
    }

    /**
     * Builds the subtree for nodes[fi] up to but not including nodes[ti].
     */
    public OPNode(Node nodes[], int fi, int ti)
    {
        // A single node in the range makes this a leaf
        int len = ti - fi;

        // A one-node range becomes a leaf; its operator is never read because it joins to a node
        // outside the range.
        if (len == 1)
        {
            this.n = nodes[fi];
            return;
        }

        // For each operator level in nodes, divide
        for (int i = Operator.MAXLEVEL; i >= 0; i--)
        {
            int k = -1;

            // The last node in the range is skipped because its operator links to whatever follows
            // the range.
            for (int j = fi; j < ti - 1; j++)
            {
                // opr serves as scratch during the scan and is reset from nodes[k] once a split
                // point is chosen.
                opr = nodes[j].getOperator();

                if (i == Operator.getOperatorLevel(opr))
                {
                    // Without a break, k ends on the last match at this level, so a - b - c splits
                    // as (a - b) - c.
                    k = j;

                    // '?' and ':' group to the right, the others to the left
                    if (opr == Operator.QMARK || opr == Operator.COLUMN)
                    {
                        // Stopping at the first '?' puts the rest in n2, so c ? x : y gets '?' at
                        // the root and x : y as its right subtree, since QMARK's level 8 is
                        // scanned before COLUMN's 7.
                        break;
                    }
                }
            }

            if (k != -1)
            {
                opr = nodes[k].getOperator();
                // Node k closes the left range, and its operator joins the two halves.
                n1 = new OPNode(nodes, fi, k + 1);
                n2 = new OPNode(nodes, k + 1, ti);
                return;
            }
        }

    }

    /**
     * Converts both operands with EvalUtils.doubleValue and applies the four arithmetic operators
     * in double precision; division by zero gives infinity or NaN under IEEE rules rather than
     * throwing, and any other operator gives null.
     */
    private Double math(Object o1, Object o2, int opr)
    {
        Double d1 = EvalUtils.doubleValue(o1);
        Double d2 = EvalUtils.doubleValue(o2);

        switch(opr)
        {
            case Operator.MULTIPLY    : return new Double(d1.doubleValue() * d2.doubleValue());
            case Operator.DIVIDE      : return new Double(d1.doubleValue() / d2.doubleValue());
            case Operator.ADD         : return new Double(d1.doubleValue() + d2.doubleValue());
            case Operator.SUBTRACT    : return new Double(d1.doubleValue() - d2.doubleValue());
            default          : return null;
        }
    }

    private Boolean compare(Object o1, Object o2, int opr)
        throws EvaluationException
    {
        // Two booleans have no order: GT and LT give false and GE and LE give true whatever the
        // values; only EQ and NE look at them.
        if (o1 instanceof Boolean && o2 instanceof Boolean)
        {
            boolean b1 = ((Boolean) o1).booleanValue();
            boolean b2 = ((Boolean) o2).booleanValue();

            switch(opr)
            {
                case Operator.EQ     : return new Boolean(b1 == b2? true : false);
                case Operator.NE     : return new Boolean(b1 != b2? true : false);
                case Operator.GT     : return new Boolean(false);
                case Operator.GE     : return new Boolean(true);
                case Operator.LT     : return new Boolean(false);
                case Operator.LE     : return new Boolean(true);
                default              : break;
            }
        }

        // Numeric comparison applies when either operand is already a Double or either child leaf
        // reports isNC; the other operand must then convert, e.g. "10" against 9.5 compares 10.0
        // with 9.5.
        if ((o1 instanceof Double || o2 instanceof Double) || (n1.isNC() || n2.isNC()))
        {
            double d1, d2;

            try
            {
                d1 = (o1 instanceof Double)? ((Double) o1).doubleValue() : EvalUtils.doubleValue(o1).doubleValue();
            }

            catch (Exception ex)
            {
                // A failed conversion is reported with the subtree's text and its evaluated value.
                String[] args = { n1.toString(), o1.toString() };
                throw new EvaluationException("INVALID_OPERAND_FOR_NUMERIC_COMPARISON", args, null);
            }

            try
            {
                d2 = (o2 instanceof Double)? ((Double) o2).doubleValue() : EvalUtils.doubleValue(o2).doubleValue();
            }

            catch (Exception ex)
            {
                String[] args = { n2.toString(), o2.toString() };
                throw new EvaluationException("INVALID_OPERAND_FOR_NUMERIC_COMPARISON", args, null);
            }

            switch(opr)
            {
                case Operator.EQ     : return new Boolean(d1 == d2? true : false);
                case Operator.NE     : return new Boolean(d1 != d2? true : false);
                case Operator.GT     : return new Boolean(d1 > d2? true : false);
                case Operator.GE     : return new Boolean(d1 >= d2? true : false);
                case Operator.LT     : return new Boolean(d1 < d2? true : false);
                case Operator.LE     : return new Boolean(d1 <= d2? true : false);
                default              : break;
            }
        }

        // Remaining cases compare text lexicographically, so "10" < "9" is true because '1' sorts
        // before '9'.
        String s1 = EvalUtils.toStr(o1);
        String s2 = EvalUtils.toStr(o2);

        switch(opr)
        {
            case Operator.EQ     : return new Boolean(s1.equals(s2)? true : false);
            case Operator.NE     : return new Boolean(s1.equals(s2)? false : true);
            case Operator.GT     : return new Boolean(s1.compareTo(s2) > 0? true : false);
            case Operator.GE     : return new Boolean(s1.compareTo(s2) >= 0? true : false);
            case Operator.LT     : return new Boolean(s1.compareTo(s2) < 0? true : false);
            case Operator.LE     : return new Boolean(s1.compareTo(s2) <= 0? true : false);
            default              : return null;
        }
    }

    /**
     * For all four operators the left operand is the text being tested and the right operand is
     * the pattern or key list.
     */
    private Boolean specialCompare(Object o1, Object o2, int opr)
        throws EvaluationException
    {
        String s1 = EvalUtils.toStr(o1);
        String s2 = EvalUtils.toStr(o2);

        switch(opr)
        {
            case Operator.MATCH     : return new Boolean(match(s1, s2));
            case Operator.WMATCH    : return new Boolean(wmatch(s1, s2));
            case Operator.LIKE      : return new Boolean(isLike(s1, s2));
            case Operator.INCLUDE   : return new Boolean(include(s1, s2));
            default                 : return null;
        }
    }

    /**
     * Tests o1 against an Array's items, evaluating them in order and stopping at the first hit,
     * so later items are not evaluated. A numeric o1 also matches Double items by value: "5"
     * matches 5.0 even though their texts differ; otherwise items match by equal toString text.
     */
    public static Object IsOneOf(Object o1, Object arr, SymbolResolver sr)
        throws EvaluationException
    {
        Double d1 = null;
        String s1 = o1.toString();

        if (EvalUtils.isNumber(s1))
        {
            d1 = new Double(o1.toString());
        }

        // arr must be an Array; anything else fails the cast with ClassCastException.
        Expression items[] = ((Array) arr).getItems();
        Object o2;

        for (int i = 0; i < items.length; i++)
        {
            o2 = items[i].evaluate(sr);

            if (d1 != null && o2 instanceof Double)
            {
                if (d1.doubleValue() == ((Double) o2).doubleValue())
                {
                    return new Boolean(true);
                }
            }

            if (s1.equals(o2.toString()))
            {
                return new Boolean(true);
            }
        }

        return new Boolean(false);
    }

    public Object evaluate(SymbolResolver sr)
        throws EvaluationException
    {
        // If we have proper set node, then return the value
        if (n != null)
        {
            return n.evaluate(sr);
        }

        Object o1 = null;
        Object o2 = null;

        // The ':' node only wraps its operands; the right operand of
        // AND, OR, '?' and ';' is evaluated only when needed
        if (opr != Operator.COLUMN)
        {
            o1 = n1.evaluate(sr);

            if (opr != Operator.AND && opr != Operator.OR &&
                opr != Operator.QMARK && opr != Operator.SEMICOL)
            {
                o2 = n2.evaluate(sr);
            }
        }

        switch(opr)
        {
	case Operator.MULTIPLY    :
            case Operator.DIVIDE      :
            case Operator.SUBTRACT    : return math(o1, o2, opr);
            // '+' concatenates when neither child leaf reports isNC and at least one operand is
            // not a Double, e.g. "ab" and "c" give "abc"; two Doubles, or any isNC child, add
            // numerically, e.g. 1.0 + 2.0 gives 3.0.
            case Operator.ADD         : if (!n1.isNC() && !n2.isNC() &&
                                            (!(o1 instanceof Double) || !(o2 instanceof Double)))
                                        {
                                            return EvalUtils.toStr(o1) + EvalUtils.toStr(o2);
                                        }
                                        else
                                        {
                                            return math(o1, o2, opr);
                                        }

            case Operator.EQ          :
            case Operator.NE          :
            case Operator.GT          :
            case Operator.GE          :
            case Operator.LT          :
            case Operator.LE          : return compare(o1, o2, opr);

            case Operator.MATCH       :
            case Operator.WMATCH      :
            case Operator.LIKE        :
            case Operator.INCLUDE     : return specialCompare(o1, o2, opr);

            // AND and OR evaluate n2 only when o1 does not already decide the result, and they
            // return a Boolean; non-Boolean values are read through getBoolean.
            case Operator.AND         : if (!getBoolean(o1)) return new Boolean(false);
                                        o2 = n2.evaluate(sr);
                                        return new Boolean(getBoolean(o2));
            case Operator.OR          : if (getBoolean(o1)) return new Boolean(true);
                                        o2 = n2.evaluate(sr);
                                        return new Boolean(getBoolean(o2));

            // The right subtree must evaluate to an Array, which IsOneOf casts.
            case Operator.IN          : return IsOneOf(o1, n2.evaluate(sr), sr);

            case Operator.QMARK       :
                                        boolean then = getBoolean(o1);
                                        ThenElse te;

                                        // A ':' right subtree returns a ThenElse without
                                        // evaluating its branches, and ThenElse.eval then
                                        // evaluates only the chosen one.
                                        if (n2.isThenElse())
                                        {
                                            te = (ThenElse) n2.evaluate(sr);
                                            return te.eval(sr, then);
                                        }
                                        else
                                        {
                                            // Without a ':' in n2, a false condition yields an
                                            // empty string and the right side is never evaluated.
                                            if (then)
                                            {
                                                return n2.evaluate(sr);
                                            }
                                            else
                                            {
                                                return new String("");
                                            }
                                        }

            // Evaluated on its own, a ':' node yields this holder, so the enclosing '?' decides
            // which side runs.
            case Operator.COLUMN      : return new ThenElse(n1, n2);

            // ';' acts as a fallback: the left value is returned unless it is a String of length
            // zero, in which case n2 is evaluated; e.g. "" ; "x" gives "x" while "a" ; "x" gives
            // "a".
            case Operator.SEMICOL     : if (o1 instanceof String && ((String) o1).length() == 0)
                                        {
                                            return n2.evaluate(sr);
                                        }
                                        else
                                        {
                                            return o1;
                                        }

            default          : return null;
        }
    }

    /**
     * Booleans pass through unchanged; anything else is converted from its toString text by
     * EvalUtils.getBoolean.
     */
    private static boolean getBoolean(Object o)
    {
        if (o instanceof Boolean)
        {
            return ((Boolean) o).booleanValue();
        }

        return (EvalUtils.getBoolean(o.toString()));
    }

    /**
     * Case-insensitive LIKE in which a '%' at the start, the end or both acts as a wildcard; the
     * position of the first '%' decides which form applies.
     */
    private static boolean isLike(String inStr, String sstr)
    {
        int i = sstr.indexOf('%');

        // With no '%', or a one-character pattern, this is plain case-insensitive equality, so "%"
        // alone matches only "%".
        if (i == -1 || sstr.length() < 2)
        {
            return inStr.equalsIgnoreCase(sstr);
        }

        // A first '%' in the middle makes the whole pattern literal, e.g. "a%b" matches only "a%b"
        // in any case.
        if (i != 0 && i != sstr.length() - 1)
        {
            return inStr.equalsIgnoreCase(sstr);
        }

        int ln = sstr.length();

        if (sstr.charAt(ln - 1) == '%')
        {
            // Check if there's also one at start
            if (sstr.charAt(0) == '%')
            {
                // Both ends: a containment test on upper-cased text, e.g. "%bc%" matches "ABCD";
                // "%%" has an empty middle and matches any input.
                String s1 = inStr.toUpperCase();
                String s2 = sstr.substring(1, ln-1).toUpperCase();

                return (s1.indexOf(s2) > -1);
            }
            else
            {
                // Trailing '%': a prefix test, e.g. "abc%" against "ABCDEF" compares "ABC" with
                // "abc"; inputs shorter than the prefix fail before substring could throw.
                if (inStr.length() < ln - 1) return false;
                return (inStr.substring(0, ln - 1).equalsIgnoreCase(sstr.substring(0, ln - 1)));
            }
        }
        else
        {
            // Leading '%' only: a suffix test, e.g. "%def" (ln 4) against "abcdef" takes inStr
            // from index 6 - 4 + 1 = 3, giving "def", and compares it with "def".
            if (inStr.length() < ln - 1) return false;
            return (inStr.substring(inStr.length() - ln + 1).equalsIgnoreCase(sstr.substring(1)));
        }
    }

    private static boolean include(String s, String s1)
    {
        return Keys.keys(s1).includedIn(s);
    }

    /**
     * The right operand is compiled as a java.util.regex pattern on each call and must match the
     * whole left text; a malformed pattern throws PatternSyntaxException.
     */
    private static boolean match(String s, String s1)
    {
        Pattern p = Pattern.compile(s1);
        Matcher m = p.matcher(s);

        return m.matches();
    }

    /**
     * The right operand is the wildcard pattern and the left operand is the text it is tried
     * against.
     */
    private static boolean wmatch(String s, String s1)
    {
        WildCard wc = new WildCard(s1);
        return wc.match(s);
    }
}
