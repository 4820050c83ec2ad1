package com.dalneto.mmcomp.xmlservices;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;

/**
 * MScript function that Base64-encodes the bytes of its first argument, taken in the charset named
 * by the optional second argument, or UTF-8.
 */
public class Base64Encode implements MScriptFunction {

	public Object execute(Expression[] params, MScriptFunctionContext ctx) throws MScriptFunctionException {
		try {

			if (params.length < 1) {
				throw new MScriptFunctionException("Parametre missing for Base64Encode() function");
			}
			
			String s = params[0].eval(ctx.getSymbolResolver());
			String encoding = "UTF-8";

			if (params.length > 1) {
				encoding = params[1].eval(ctx.getSymbolResolver());
			}

			// The option value 8 is passed to the Base64 helper as it stands, so its effect
			// depends on that helper's flag definitions.
			return Base64.encodeBytes(s.getBytes(encoding), 8);
		} catch (Exception e) {
			throw new MScriptFunctionException(e);
		}
	}

}
