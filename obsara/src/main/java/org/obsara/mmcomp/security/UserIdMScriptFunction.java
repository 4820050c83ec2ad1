/*
 * MScript function that returns the id of the current user of a security domain, or "" when nobody
 * is signed in. The optional first argument is evaluated to give the domain name. With no
 * argument, or a blank result, the domain is "main". Any failure becomes MScriptFunctionException.
 */
package org.obsara.mmcomp.security;

import org.obsara.config.Config;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.security.SecurityContext;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;

/// Returns the id of the current user of the given security domain.


public class UserIdMScriptFunction implements MScriptFunction
{

  public Object execute(Expression[] params, MScriptFunctionContext msfc) throws MScriptFunctionException
  {
    ObsaRaRequest	request	= msfc.getRequest();

		try
		{
			String		secdom		= "main";
			// Only the first argument is read; any further arguments are ignored.
			if (params.length > 0)
      {
        MMSymbolResolver	sr				= msfc.getSymbolResolver();
        secdom			= params[0].evaluate(sr).toString();
      }
			if (secdom.trim().length() == 0) secdom	= "main";
			Config				sdconfig	= Utils.getSecurityDomainConfig(secdom);
			SecurityContext	sctx			= Utils.getSecurityContext(request, sdconfig);
			User					user			= sctx.getCurrentUser();
			return (user == null) ? "": user.getId();
		}
		catch (Exception ex)
		{
			throw new MScriptFunctionException(ex);
		}
  }
}// class UserIdMScriptFunction
