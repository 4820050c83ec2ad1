/*
 * Stores posted form values as page variables and echoes requested ones back. After switching the
 * request variables to the origin page, every parameter whose name does not start with "_" is
 * saved as page variable "vs_" plus its name. Each name listed in the comma-separated _vars
 * parameter is then looked up and returned in a single-quoted JavaScript object, written as
 * text/html with caching disabled. Because saving happens first, a name that is both posted and
 * requested returns the posted value.
 */
package org.obsara.mmcomp.ajax;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;

public class AjaxViewStateService implements ActionService
{

    public void doService(ActionServiceContext asc) throws ServiceException, IOException
    {
        ObsaRaServletRequest request = (ObsaRaServletRequest)asc.getRequest();
        request.adjustVarsToPage(request.getOriginPage(false));
        try
        {

            Enumeration e = request.getParameterNames();

            while(e.hasMoreElements())
            {
                String name = (String)e.nextElement();
                // Underscore names such as _vars and _resp_enc are read by this service as
                // controls and are not stored.
                if (name.startsWith("_")) continue;
                String val = request.getParameter(name);

                request.getVars().setPageVar("vs_"+name, val);
            }
            StringBuffer resp = new StringBuffer();

            resp.append('{');

            String getvars = request.getParameter("_vars",null);

            if (getvars != null)
            {
                // Names are trimmed, so _vars="a, b" with only a stored gives {'a':'...','b':''};
                // an unknown name yields an empty string.
                String vars[] = getvars.split(",");

                for(int i=0;i < vars.length;i++)
                {
                    if (i>0) resp.append(',');
                    String  name = vars[i].trim();
                    String  val =      request.getVars().getPageVar("vs_"+name);
                    resp.append("'"+jsString(name)+"':'"+(val==null?"":jsString(val))+"'");

                }
            }
            resp.append('}');
            request.setNoCache();

            HttpServletResponse response = request.getResponse();


            response.setContentType("text/html; charset="+responseEncoding(request));

            PrintWriter out = request.getResponse().getWriter();
            out.write(resp.toString());
            out.flush();
            out.close();
        }
        catch(Exception ex)
        {

            // On any exception the stack trace is printed and no further output is written.
            ex.printStackTrace();

        }
    }

    private static String jsString(String s)
    {
        return AjaxResponse.escape(s).replace("<", "\\u003c").replace(">", "\\u003e");
    }

    /**
     * The charset the request asks for in _resp_enc, or iso-8859-1 when it asks for none or for
     * one that does not encode printable ASCII as ASCII.
     */
    static String responseEncoding(ObsaRaRequest request)
    {
        String enc = request.getParameter("_resp_enc", "iso-8859-1");
        return isAsciiCompatible(enc) ? enc : "iso-8859-1";
    }

    private static boolean isAsciiCompatible(String enc)
    {
        try
        {
            StringBuilder probe = new StringBuilder();
            // The probe holds every printable ASCII character, space through tilde, and the
            // charset qualifies only if it encodes them to the same bytes as US-ASCII; UTF-16
            // fails with two bytes per character and falls back to iso-8859-1, and an unknown name
            // throws and also gives false.
            for (char c = ' '; c <= '~'; c++) probe.append(c);
            String s = probe.toString();
            return Arrays.equals(s.getBytes(enc), s.getBytes("US-ASCII"));
        }
        catch (Exception ex)
        {
            return false;
        }
    }

}
