package org.obsara.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obsara.util.JdbcConnection;

/** Generates the welcome page named by the "pagename" init parameter,
  * "/index" when none is given.
  */
public class WelcomeServlet extends HttpServlet {
    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Created outside the try so that the finally block can release its connections. If
        // construction throws, nothing is released.
        ObsaRaRequest mmrequest = new ObsaRaServletRequest(request, response);

        try {
            try {
                String pageName = getInitParameter("pagename");
                if (pageName == null || pageName.trim().length() == 0) {
                    pageName = "/index";
                }
                mmrequest.generatePage(pageName);
            } catch (Exception mme) {
                // A failure while building the error page itself reaches the container as a
                // ServletException.
                try {
                    mmrequest.createMessage(mme);
                    mmrequest.generateDefaultErrorPage();
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }

        } finally {
            try {
                // Runs on every path. An exception here replaces any exception already being
                // thrown.
                JdbcConnection.releaseRequestConnections(mmrequest);
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    /** Handles the HTTP <code>GET</code> method.
      * @param request servlet request
      * @param response servlet response
      */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /** Handles the HTTP <code>POST</code> method.
      * @param request servlet request
      * @param response servlet response
      */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /** Returns a short description of the servlet.
      */
    public String getServletInfo() {
        return "ObsaRa Welcome Page";
    }

    protected long getLastModified(HttpServletRequest req) {
        return -1;
    }

}
