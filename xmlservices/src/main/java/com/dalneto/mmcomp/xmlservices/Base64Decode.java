/*
 * Script function that decodes its first argument from Base64 and builds a string from the bytes,
 * using the charset named by an optional second argument or UTF-8 when it is absent.
 */
package com.dalneto.mmcomp.xmlservices;

import net.iharder.Base64;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;

public class Base64Decode implements MScriptFunction {

	public Object execute(Expression[] params, MScriptFunctionContext ctx) throws MScriptFunctionException {
		try {
			
			if (params.length < 1) {
				throw new MScriptFunctionException("Parametre missing for Base64Decode() function");
			}
			
			String s = params[0].eval(ctx.getSymbolResolver());
			String encoding = "UTF-8";
			
			if (params.length > 1) {
				encoding = params[1].eval(ctx.getSymbolResolver());
			}
			
			// An unknown charset name makes the String constructor throw
			// UnsupportedEncodingException, which the catch below wraps.
			return new String(Base64.decode(s), encoding);

		} catch (Exception e) {
			// Any exception, including the missing-argument one thrown above, is wrapped again in
			// a new MScriptFunctionException.
			throw new MScriptFunctionException(e);
		}
	}

}
