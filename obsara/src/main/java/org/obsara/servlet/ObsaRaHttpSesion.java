package org.obsara.servlet;

import javax.servlet.http.HttpSession;

/**
 * The ObsaRaSession of a servlet request: every call goes to the HttpSession, so attributes set
 * here and through the HttpSession are the same.
 */
public class ObsaRaHttpSesion extends ObsaRaSession
{	private HttpSession session;

	/**
	 * The HttpSession given here is kept for the life of this object and is never replaced.
	 */
	public ObsaRaHttpSesion(HttpSession session)
	{	this.session=session;
	}

	public void setAttribute(String name,Object value)
	{	session.setAttribute(name,value);
	}

	public Object getAttribute(String name)
	{	return session.getAttribute(name);
	}

	public void removeAttribute(String name)
	{	session.removeAttribute(name);
	}

	public String getId()
	{	return session.getId();
	}
}
