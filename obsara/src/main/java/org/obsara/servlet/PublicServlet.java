/*
 * Abstract servlet base that adds one request-handling method for subclasses to implement, on top
 * of the usual HttpServlet behaviour.
 */
package org.obsara.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract class defining operations to be implemented by PublicServlets
 */
public abstract class PublicServlet extends HttpServlet {

    /**
     * Receives the ServletContext explicitly alongside the request and response.
     */
    abstract public void processRequest(HttpServletRequest request, HttpServletResponse response, ServletContext context)
	throws ServletException, IOException;
	    
}
