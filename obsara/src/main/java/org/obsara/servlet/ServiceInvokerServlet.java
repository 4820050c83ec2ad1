/*
 * Routes each GET and POST either to page generation or to a named service, chosen by the last
 * path segment of the request URI. Each call wraps the container objects in a new
 * ObsaRaServletRequest, runs processRequest, and then calls processClosables in a finally block.
 * Routing failures are printed, turned into a message on the request, and rendered through the
 * default error page. Only a failure there, or in processClosables, becomes a ServletException.
 */
package org.obsara.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionServiceManager;
import org.obsara.process.ProcessManager;
import org.obsara.util.XString;

public class ServiceInvokerServlet extends HttpServlet
{   private void processRequest(ObsaRaServletRequest mmrequest) throws ServletException,IOException
    {   try
        {   String url=XString.afterLast(mmrequest.getRequestURI(),'/');
            if(url.endsWith(".mmpage"))
            {   String page=mmrequest.getPlainParameter("pg");
                // A non-blank "pg" parameter wins; otherwise the name is taken from the segment
                // before its last '.', with remaining dots turned into '/', e.g.
                // "admin.users.mmpage" gives "admin/users".
                if(page==null || page.trim().length()==0)
                    page=XString.beforeLast(url,'.').replace('.','/');
                mmrequest.generatePage(page);
                return;
            }
            // An empty last segment, as for a URI ending in '/', or "index.htm" serves "/index".
            if(url.equals("") || url.equals("index.htm"))
            {   mmrequest.generatePage("/index");
                return;
            }
            String serviceName=XString.beforeLast(url,'.');
            if(serviceName.equals("display"))
            {   String page=mmrequest.getPlainParameter("pg");
                // A missing "pg" or "/" maps to "/index"; any other value, including "", is passed
                // as given.
                if(page==null || page.equals("/"))   page="/index";
                mmrequest.generatePage(page);
                return;
            }
            if(serviceName.equals("ProcessManager"))
            {   ProcessManager.doService(mmrequest);
                return;
            }
            // Any other name is treated as an action service name, e.g. "save.do" runs service
            // "save".
            ActionServiceManager.runActionService(serviceName,mmrequest);
        }
        catch (Exception mme)
        {   try
            {   mme.printStackTrace();
                // The message is recorded first so the error page generated next can show it.
                mmrequest.createMessage(mme);
                mmrequest.generateDefaultErrorPage();
            }
            catch (Exception e)
            {   throw new ServletException(e);
            }
        }
    }

    private void _processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   	{   ObsaRaServletRequest mmrequest=null;
   		try
   		{	mmrequest=new ObsaRaServletRequest(request,response);
   			processRequest(mmrequest);
   		}
   		finally
   		{	try
			{	if(mmrequest!=null) 
					mmrequest.processClosables();
			} 
			catch (Exception e) 
			{	throw new ServletException(e);
			}
		}
   }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {   _processRequest(request,response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {   _processRequest(request,response);
    }

    public String getServletInfo() 
    {   return "ObsaRa Service Invoker Servlet";
    }

    /**
     * Reports the current time rounded down to whole seconds, e.g. 12345678 ms becomes 12345000.
     * HttpServlet therefore returns 304 only when If-Modified-Since is at or after the current
     * second.
     */
    protected long getLastModified(HttpServletRequest req)     // za potrebe cache-a
	{   return System.currentTimeMillis()/1000*1000;
	}
}
