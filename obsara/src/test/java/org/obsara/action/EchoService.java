/*
 * A test action service that counts its runs and writes one plain-text line from a config
 * parameter, the request's "name" parameter, a fallback for an unset parameter and whether the
 * context has a logger.
 */
package org.obsara.action;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/** Test action service: answers with a config parameter and a request parameter. */
public class EchoService implements ActionService {

  /**
   * ActionServiceManagerTest reads this counter to tell whether a request reached this service.
   */
  public static volatile int runs = 0;

  public void doService(ActionServiceContext asc) throws ServiceException, IOException {
    runs++;
    ObsaRaRequest request = asc.getRequest();
    ActionServiceConfig config = asc.getActionServiceConfig();
    try {
      HttpServletResponse response = request.getResponse();
      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      out.print(config.getParameter("greeting").stringValue("") + " " + request.getParameter("name")
          + "; absent=" + config.getParameter("absent").stringValue("none")
          + "; logger=" + (asc.logger != null));
      out.flush();
    } catch (ConfigParameterException ex) {
      throw new ServiceException(ex);
    }
  }
}
