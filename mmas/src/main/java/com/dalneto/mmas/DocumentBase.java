/*
 * Answers a request with an uncached HTML body made of the web application's real root path, the
 * separator "$$", and the string that LicenceManager.getInstance().if_() returns.
 */
package com.dalneto.mmas;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class DocumentBase implements ActionService {

    public void doService(ActionServiceContext context) throws ServiceException, IOException {
        writeLicenceInfo(context);
    }

    private void writeLicenceInfo(ActionServiceContext context) throws ServiceException, IOException {
        ObsaRaRequest request = context.getRequest();

        String contentRoot = request.getContext().getRealPath("/");

        StringBuffer buf = new StringBuffer();
        buf.append(contentRoot);
        String licenceInfo = LicenceManager.getInstance().if_();
        // For example, a root path R and a licence string L give the body "R$$L".
        buf.append("$$");
        buf.append(licenceInfo);

        HttpServletResponse response = request.getResponse();

        response.setContentType("text/html");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader ("Expires", -1);

        PrintWriter out = response.getWriter();
        out.write(buf.toString());
        out.close();
    }
}
