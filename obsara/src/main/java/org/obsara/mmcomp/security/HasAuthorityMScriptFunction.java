/*
 * Returns a Boolean telling whether the current user of a security domain has authority on the
 * checkpoint named by the first parameter. An optional second parameter picks the domain, and
 * "main" is used when it is absent or blank. Without a signed-in user, the result is false.
 */
package org.obsara.mmcomp.security;

import org.obsara.config.Config;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.security.SecurityContext;
import org.obsara.security.SecurityContextException;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;

/**
 * Function to see if a user has authority on a given checkpoint or not.
 * Form: hasAuthority(cpname)
 */
public class HasAuthorityMScriptFunction implements MScriptFunction {

    public HasAuthorityMScriptFunction() {}

    public Object execute(Expression[] params, MScriptFunctionContext msfc) throws MScriptFunctionException {
        if (params.length < 1) {
            // The message key is given the function name as its argument.
            throw new MScriptFunctionException("LESS_PARAMETERS_THAN_EXPECTED", new String[] {"hasAuthority()"}, null);
        }
        
        try {
            ObsaRaRequest request = msfc.getRequest();
            MMSymbolResolver sr = msfc.getSymbolResolver();

            String secdom = "main";
            if (params.length > 1) {
                // The second parameter is evaluated to an object and converted with toString; a
                // result of only spaces falls back to "main".
                secdom = params[1].evaluate(sr).toString();
            }
            if (secdom.trim().length() == 0) secdom = "main";

            Config sdconfig = Utils.getSecurityDomainConfig(secdom);
            SecurityContext sctx = Utils.getSecurityContext(request, sdconfig);

            User user = sctx.getCurrentUser();

            // When no user is signed in, the checkpoint parameter is never evaluated, so errors in
            // it do not surface.
            if (user != null) {
                String cpname = params[0].eval(sr);

                return new Boolean(sctx.hasAuthority(user, cpname));

            } else {
                return new Boolean(false);
            }

        } catch(SecurityException ex) {
            // Only these three exception types are wrapped; others thrown at runtime propagate
            // unchanged.
            throw new MScriptFunctionException(ex);
        } catch(EvaluationException ex) {
            throw new MScriptFunctionException(ex);
        } catch (SecurityContextException ex) {
            throw new MScriptFunctionException(ex);
        }
    }
}
