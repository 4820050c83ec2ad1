/*
 * Runs an AJAX process command and returns the responses its steps produce. doService stores a
 * fresh MultiPartAjaxResponse in the request attribute "ajax.http.response", builds the command
 * name from the origin page, the _scope parameter and the _cmd parameter, checks the command
 * precondition and runs its template through an ExecutionManager. While the steps run, processors
 * such as AjaxProcess call the static addResponse, which finds the multipart reply through that
 * attribute, so the attribute must be set before execution starts. A missing command, a false
 * precondition or any other exception ends in an error reply, and the reply is flushed in the
 * finally block.
 */
package org.obsara.mmcomp.ajax;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.evaluator.Expression;
import org.obsara.process.ExecutionManager;
import org.obsara.process.ProcessCommand;
import org.obsara.process.ProcessCommandManager;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;

/**
 * This class manages the ajax process.
 *
 */
public class AjaxProcessManager implements ActionService
{

    /**
     * To be used by the Ajax processor to add a response to the current
     * ajax process/
     * 
     * @param request The current ObsaRaRequest which has attribute ajax.http.response
     * @param response An Ajax response written by the ajax processer.
     */
    
    public static void addResponse(ObsaRaRequest request, AjaxResponse response)
    {
        // Fetches the multipart reply that doService stored on the request; when it is absent the
        // response is ignored rather than raising an error.
        MultiPartAjaxResponse mpar = (MultiPartAjaxResponse)request.getAttribute("ajax.http.response");
        if (mpar != null) mpar.addResponse(response);
    }
    public void doService(ActionServiceContext asc) throws ServiceException, IOException
    {
        
       
        ObsaRaServletRequest request = (ObsaRaServletRequest)asc.getRequest();
        
        MultiPartAjaxResponse mpar = new MultiPartAjaxResponse(request);
        
        request.setAttribute("ajax.http.response", mpar);
        
        
            try
            {

                String cmdName = request.getParameter("_cmd"); 
                String scope = request.getParameter("_scope");
                String originPage = request.getOriginPage(false);
                // The request variables are adjusted to the origin page before the precondition
                // and the template are evaluated against this request.
                request.adjustVarsToPage(originPage);
                
                String fullCommandName = cmdName;

                if (scope != null && scope.trim().length() > 0)
                {
                        fullCommandName = scope + "."+fullCommandName ;
                }


                // Blank parts are skipped: cmd "save", scope "grid" and origin page "orders" give
                // "orders.grid.save", while an empty scope gives "orders.save".
                if (originPage != null && originPage.trim().length() > 0)
                {
                        fullCommandName = originPage + "." + fullCommandName ;
                }
    
                /*
                 * It is important to set the origin page to distinguish the command
                 * which was calling the ajax function from the current page. 
                 */

                
                ProcessCommand cmd = ProcessCommandManager.getAjaxProcessCommand(fullCommandName);
                    
                if (cmd == null) throw new AjaxException("AJAX_PROCESS_COMMAND_MISSING",new String[]{cmdName, scope, originPage}, null); 
                    
                    
                
                Expression precond = cmd.getPrecond(request);
                
                if (precond != null)
                {
                	// The precondition is evaluated with the request's symbol resolver; a false
                	// result rejects the command with COMMAND_NOT_AVAILABLE.
                	if (!precond.evalBool(request.getSymbolResolver()))
                	{
                		throw new AjaxException("COMMAND_NOT_AVAILABLE",new String[]{cmdName, scope, originPage}, null);
                	}
                }
        
                
                ExecutionManager em = ExecutionManager.getExecutionManager(cmd.getTemplateName(request), request.getOriginPage(), request,cmd.getLogDefinition(request));
                
                int cc = em.execute();
                
                // A completion code of 12 or higher counts as failure, and the error reply is
                // built from the message ADOMs instead of the collected responses.
                if (cc >= 12)
                {
                    mpar.buildErrorFromMesageAdoms();
                    return;
                }
                
                mpar.build();
 
            }
            catch(Exception ex)
            {
                // Catching Exception turns every failure, including the AjaxExceptions thrown
                // above, into an error reply instead of propagating it from doService.
                mpar.buildError(ex);
                return;
            }
            finally
            {
                mpar.flush();
            }
    
        
        
        
    }

}
