/*
 * Copies a fixed set of wizard-related request parameters into session variables and then
 * generates the page named by the wizardName parameter. The session values have to be in place
 * before generatePage runs, so that the generated page can read them.
 */
package com.dalneto.mmas;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.evaluator.Vars;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class StartWizard implements ActionService {

    public void doService(ActionServiceContext context) throws ServiceException, IOException {
        ObsaRaRequest request = context.getRequest();

        // Falls back to "??" when the request gives no wizardName, so generatePage always receives
        // a non-null name.
        String wizardName = request.getParameter("wizardName", "??");

        Vars vars = request.getVars();

        // Every listed key is set on each call. A parameter absent from the request is stored as
        // "", so the page never sees null for any of these names.
        vars.setSessionVar("ELM_NAME", request.getParameter("ELM_NAME", ""));
        vars.setSessionVar("LIB_PATH", request.getParameter("LIB_PATH", ""));
        vars.setSessionVar("PRJ_PATH", request.getParameter("PRJ_PATH", ""));
        vars.setSessionVar("PRJS_PATH", request.getParameter("PRJS_PATH", ""));
        vars.setSessionVar("TARGET_PATH", request.getParameter("TARGET_PATH", ""));
        vars.setSessionVar("PAGE_NAME", request.getParameter("PAGE_NAME", ""));
        vars.setSessionVar("CONFIG_PAGE", request.getParameter("CONFIG_PAGE", ""));
        vars.setSessionVar("TE_NAME", request.getParameter("TE_NAME", ""));
        vars.setSessionVar("TE_TYPE", request.getParameter("TE_TYPE", ""));
        vars.setSessionVar("TE_WIDTH", request.getParameter("TE_WIDTH", ""));
        vars.setSessionVar("TE_HEIGHT", request.getParameter("TE_HEIGHT", ""));
        vars.setSessionVar("OUTER_PFORM", request.getParameter("OUTER_PFORM", ""));
        vars.setSessionVar("TEMPDIR", request.getParameter("TEMPDIR", ""));
        vars.setSessionVar("CONTEXT_PATH", request.getParameter("CONTEXT_PATH", ""));
        vars.setSessionVar("CONFIG_URI", request.getParameter("CONFIG_URI", ""));
        vars.setSessionVar("CONNS_URI", request.getParameter("CONNS_URI", ""));
        vars.setSessionVar("FROM_SQLEDITOR", request.getParameter("FROM_SQLEDITOR", ""));
        vars.setSessionVar("CONN", request.getParameter("CONN", ""));

        // Runs last so that the page is produced after all eighteen session variables are set.
        request.generatePage(wizardName);
    }

}
