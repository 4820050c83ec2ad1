/*
 * Signs out the current user of a resolved security domain by running the SML statement
 * "LogoutUser()" against that domain's context. If the request has a "nextpage" parameter, that
 * page is then rendered. Any failure is rethrown as ServiceException.
 */
package org.obsara.mmcomp.security;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.config.Config;
import org.obsara.security.SecurityContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class Logout implements ActionService {

    /**
     * Constructor
     */
    public Logout() {
        // Does nothing
    }

    /**
     * Invoked to process a service
     */
    public void doService(ActionServiceContext asc) 
    throws ServiceException, IOException {
        ObsaRaRequest request = asc.getRequest();

        try {
            // The domain name is resolved from the request and the action's own config, and then
            // used to get both the domain config and the context.
            String secdom = Utils.getSecurityDomainName(request, asc.getActionServiceConfig());
            Config sdconfig = Utils.getSecurityDomainConfig(secdom);
            SecurityContext sctx = Utils.getSecurityContext(request, sdconfig);

            SML sml = new SML(sctx, sdconfig, request, asc.logger);
            // SML receives the context, config, request and service logger, and the logout is done
            // by the statement it executes.
            sml.execute("LogoutUser()");

            // Read only after logout succeeds; without it, no page is generated here.
            String nextPage = request.getParameter("nextpage");
            if (nextPage != null) {
                request.generatePage(nextPage);
            }
        } catch(Exception e) {
            throw new ServiceException(e);
        }
    }
}
