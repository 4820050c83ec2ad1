/*
 * Wraps a fixed value as an Evaluable that ignores the resolver and returns it unchanged.
 */
package org.obsara.evaluator;

public class Constant implements Evaluable {
 private Object o;
 
 public Constant(Object o) {
  this.o = o;
 }
 
 public Object evaluate(SymbolResolver sr) throws EvaluationException {
  return o;
 }
 

 public String toString() {
  return EvalUtils.toStr(o);
 }
}
