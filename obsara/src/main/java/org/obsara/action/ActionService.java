package org.obsara.action;

import java.io.IOException;

import org.obsara.servlet.ServiceException;

/**
 * A service that answers a request by itself: it writes the response or generates a page.
 * It is reached through ServiceInvokerServlet as <code>&lt;name&gt;.&lt;actionServiceExtension&gt;</code>
 * and configured by an <code>actionService</code> unit of that name.
 * Implementations need a public no-argument constructor; a new instance serves each request.
 */
public interface ActionService {

  /**
   * Runs the service.
   * @param asc Context with the request, the configuration and the logger of the service.
   * @throws ServiceException
   * @throws IOException
   */
  public void doService(ActionServiceContext asc) throws ServiceException, IOException;
}
