package org.obsara.evaluator;

import org.obsara.config.ConfigParameterException;

public class MyFunc implements MScriptFunction {

  /**
   * Repeats the first parameter as many times as the second parameter specifies,
   * separated by the configured <code>repeat-seperator</code> parameter.
   * @param params  An array of parameter expressions.
   * @param context A MScriptFunctionContext object giving access to the symbol resolver
   *                and the function configuration.
   * @return the result of the function execution as an object.
   * @throws MScriptFunctionException if the execution cannot be completed due to any reason.
   */
  public Object execute(Expression[] params, MScriptFunctionContext context) throws MScriptFunctionException {
    // At least two parameters are required, and any extra ones are ignored.
    if (params.length < 2) {
      throw new MScriptFunctionException("Less parameters than expected");
    }
    try {
      MMSymbolResolver symbolResolver = context.getSymbolResolver();
      String seperator = context.getMScriptFunctionConfig().getParameter("repeat-seperator").stringValue(null);

      String s = params[0].evaluate(symbolResolver).toString();
      // The second parameter must evaluate to a Double. Fractions are truncated, so 2.9 repeats
      // twice, and zero or a negative count gives an empty string.
      int times = ((Double)params[1].evaluate(symbolResolver)).intValue();
      StringBuffer result = new StringBuffer();
      for (int i=0; i<times; i++) {
        // For example, "ab", 3 and separator "," give "ab,ab,ab". If the first parameter is empty,
        // no separators are added.
        if (result.length()>0) {
          result.append(seperator);
        }
        result.append(s);
      }
      return result.toString();
    } catch (ConfigParameterException ex) {
      throw new MScriptFunctionException(ex);
    } catch (EvaluationException ex) {
      throw new MScriptFunctionException(ex);
    }
  }

}
