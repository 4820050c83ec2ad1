/*
 * Script functions implement execute, receiving parameter Expressions unevaluated plus a call
 * context.
 */
package org.obsara.evaluator;

public interface MScriptFunction {
 public static final String NULL_FUNCTION_RESULT = "";

 public Object execute(Expression[] params, MScriptFunctionContext msfc) throws MScriptFunctionException;
}
