/*
 * Contract for objects that compute a value using the SymbolResolver they are passed.
 */
package org.obsara.evaluator;

public interface Evaluable
{
  public Object evaluate(SymbolResolver sr)
    throws EvaluationException, RemoveInstructionException;
}
