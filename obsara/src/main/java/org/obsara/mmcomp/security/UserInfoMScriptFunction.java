/*
 * MScript function userInfo(attr [, secdom]) that returns an attribute of the current user. It
 * returns "" when no user is signed in or the attribute is unset. id, name, email and fullname
 * come from User getters, and any other name is read with getAttribute. A missing or blank second
 * argument selects the "main" domain.
 */
package org.obsara.mmcomp.security;

import org.obsara.config.Config;
import org.obsara.evaluator.EvalUtils;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.security.SecurityContext;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;

/**
 * Returns an attribute of the current user of the given security domain.
 */
public class UserInfoMScriptFunction implements MScriptFunction
{

	public Object execute( Expression[] params, MScriptFunctionContext msfc ) throws MScriptFunctionException
	{
    if (params.length < 1)		throw new MScriptFunctionException("LESS_PARAMETERS_THAN_EXPECTED", new String[]{ "userInfo()" }, null);

    ObsaRaRequest		request	= msfc.getRequest();
    MMSymbolResolver		sr			= msfc.getSymbolResolver();


		try
		{
			String		secdom	= "main";
			if (params.length > 1)	secdom	= params[1].evaluate(sr).toString();
			if (secdom.trim().length() == 0)	secdom	= "main";

			Config				sdconfig	= Utils.getSecurityDomainConfig(secdom);
			SecurityContext		sctx		= Utils.getSecurityContext(request, sdconfig);

      User			user	= sctx.getCurrentUser();
			if (user == null) return "";

      String			attr	= params[0].toString();
			// A bare symbol that is one of the listed names is taken literally, so userInfo(email)
			// needs no quotes. Any other expression, or a symbol outside the list, is evaluated
			// and its result is used as the name. SICILNO is taken literally but has no getter, so
			// it is read through getAttribute.
			if (EvalUtils.isSymbol(attr))	
			{
				if (" id name email fullname SICILNO ".indexOf(" "+attr+" ") == -1)
				{
					attr = params[0].eval(sr);
				}
			}
			else
			{
				attr = params[0].eval(sr);
			}
			if (attr.equals("id"))		return user.getId();
			if (attr.equals("name"))	return user.getName();
			if (attr.equals("email"))	return user.getEmail();
			if (attr.equals("fullname"))	return user.getFullname();
			
			String	val	= user.getAttribute(attr);
			return (val == null) ? "": val;
		}
		catch (Exception ex)
		{
			throw new MScriptFunctionException(ex);
		}
	}
}// class UserInfoMScriptFunction
