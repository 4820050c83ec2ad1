/*
 * Script function that turns its first argument into bytes with the charset named by an optional
 * second argument, or UTF-8 by default, and returns those bytes as Base64 text.
 */
package com.dalneto.mmcomp.xmlservices;

import net.iharder.Base64;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;

public class Base64Encode implements MScriptFunction {

	public Object execute(Expression[] params, MScriptFunctionContext ctx) throws MScriptFunctionException {
		try {

			// With no arguments this throws inside the try, so the caller receives it wrapped by
			// the catch below.
			if (params.length < 1) {
				throw new MScriptFunctionException("Parametre missing for Base64Encode() function");
			}
			
			String s = params[0].eval(ctx.getSymbolResolver());
			String encoding = "UTF-8";

			if (params.length > 1) {
				encoding = params[1].eval(ctx.getSymbolResolver());
			}

			// Encoded on one line, without line breaks.
			return Base64.encodeBytes(s.getBytes(encoding));
		} catch (Exception e) {
			// Any exception, such as an unknown charset name from getBytes, reaches the script
			// caller as an MScriptFunctionException.
			throw new MScriptFunctionException(e);
		}
	}

}
