/*
 * Supplies a script function that returns an upper-case hex id, hashed from the current
 * millisecond time joined with a text. execute evaluates the first argument as that text, or uses
 * empty text when no argument is given, and wraps evaluation errors.
 */
package com.dalneto.mmcomp.wizards;

import java.util.Date;

import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;

public class UniqueId implements MScriptFunction {
	public static void main(String args[]) {
		final UniqueId u = new UniqueId();
		String id1 = u.generateId("x");
		System.out.println(id1);
		String id2 = u.generateId("y");
		System.out.println(id2);
		
	}
	private String generateId(String text) {
		long time = new Date().getTime();
		// Long.toHexString widens the int hash with its sign, so a negative hash gives 16 digits,
		// e.g. -1 becomes FFFFFFFFFFFFFFFF, while 255 gives FF.
		return Long.toHexString((time + text).hashCode()).toUpperCase(); 
	}
	public Object execute(final Expression[] exps, final MScriptFunctionContext context) throws MScriptFunctionException {
		try {
			return generateId(exps.length > 0 ? exps[0].eval(context.getSymbolResolver()) : "");
		} catch (EvaluationException e) {
			throw new MScriptFunctionException(e);
		}
	}
}
