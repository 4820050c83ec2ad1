package org.obsara.servlet;

import java.io.IOException;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;

/**
 * Test service (RegisterFile.doms?path=...): registers a file of the web root for the session
 * with FileServer.getFileId, which nothing in the application calls, and answers the id that
 * FileServer.doms?id= serves it under.
 */
public class RegisterFileService implements ActionService {

    public void doService(ActionServiceContext asc) throws ServiceException, IOException {
        ObsaRaRequest request = asc.getRequest();
        // The path is resolved against the web root of the running application, then made absolute
        // for getFileId.
        String file = request.getRealFile(request.getPlainParameter("path")).getAbsolutePath();
        // The content type is always text/xml, whatever the file holds.
        String id = FileServer.getFileId(request, file, "text/xml");
        request.getResponse().setContentType("text/plain");
        // The body is only the id, with no line end.
        request.getResponse().getWriter().write(id);
    }
}
