/*
 * Holds the two branch subtrees of a ':' node so that the enclosing '?' node can evaluate only the
 * branch its condition selects.
 */
package org.obsara.evaluator;

public class ThenElse
    implements Evaluable
{
    private OPNode n1;
    private OPNode n2;

    public ThenElse(OPNode n1, OPNode n2)
    {
        this.n1 = n1;
        this.n2 = n2;
    }

    /**
     * Returns itself rather than a value; this is how OPNode's '?' case receives the holder.
     */
    public Object evaluate(SymbolResolver sr)
        throws EvaluationException
    {
        return this;
    }

    public Object eval(SymbolResolver sr, boolean then)
        throws EvaluationException
    {
        if (then)
        {
            return n1.evaluate(sr);
        }

        if (n2 == null)
        {
            return new String("");
        }

        return n2.evaluate(sr);
    }

    public String toString()
    {
        if (n2 == null) return n1.toString();
        return n1.toString() + " : " + n2.toString();
    }
}
