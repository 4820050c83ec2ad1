/*
 * Keeps the servlet response so framework code can reach the raw HttpServletResponse through the
 * ObsaRaResponse type.
 */
package org.obsara.servlet;

import javax.servlet.http.HttpServletResponse;

public class ObsaRaServletResponse extends ObsaRaResponse
{	private HttpServletResponse response;
	
	public ObsaRaServletResponse(HttpServletResponse response)
	{	this.response=response;
	}
	
	public HttpServletResponse getHttpServletResponse()
	{	return response;
	}
}
