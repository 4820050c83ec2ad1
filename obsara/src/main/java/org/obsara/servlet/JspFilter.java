/*
 * Turns requests for URIs ending in the service extension plus ".jsp", or in ".mmpage.jsp", into
 * forwards to the same name without ".jsp". All other requests pass down the filter chain
 * unchanged. The service extension is read on each request from StartupServlet's static field.
 */
package org.obsara.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.obsara.util.XString;

public class JspFilter implements Filter
{
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    String uri = request.getRequestURI();
    String serviceExt = StartupServlet.serviceExtension;
    // The service suffix is tested first, so a URI matching both patterns is forwarded as a
    // service.
    if (uri.endsWith("." + serviceExt + ".jsp"))
    {
      XString xs = new XString(uri);
      String serviceName = xs.before("." + serviceExt).afterLast("/").s(); // Get rid of the path.
      // A path without a leading slash is resolved by the servlet API relative to the current
      // request's path.
      RequestDispatcher rd = servletRequest.getRequestDispatcher(serviceName + "." + serviceExt);
      rd.forward(servletRequest, servletResponse);
    }
    else if (uri.endsWith(".mmpage.jsp"))
    {
      XString xs = new XString(uri);
      String serviceName = xs.before(".mmpage").afterLast("/").s(); // Get rid of the path.
      RequestDispatcher rd = servletRequest.getRequestDispatcher(serviceName + ".mmpage");
      rd.forward(servletRequest, servletResponse);
    }
    else
    {
      // Only requests that match neither suffix continue down the chain.
      filterChain.doFilter(servletRequest, servletResponse);
    }
  }

  public void init(FilterConfig filterConfig) throws ServletException
  {
    // Ignore
  }

  public void destroy()
  {
    // Ignore
  }
}
