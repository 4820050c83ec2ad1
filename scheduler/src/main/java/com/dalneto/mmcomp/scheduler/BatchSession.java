/*
 * A process-wide registry of sessions keyed by id. getSession is synchronized and creates a
 * session the first time an id is asked for, so later calls with the same id, including null,
 * return the same instance and its attributes.
 */
package com.dalneto.mmcomp.scheduler;

import java.util.HashMap;

import org.obsara.servlet.ObsaRaSession;

public class BatchSession extends ObsaRaSession 
{
	private static HashMap sessions = new HashMap();
	String id = null;
	HashMap attributes = new HashMap();
	public static synchronized BatchSession getSession(String id)
	{
		BatchSession session = (BatchSession)sessions.get(id);
		if (session == null)
		{
			session = new BatchSession();
			session.id = id;
			sessions.put(id, session);
		}
		return session;
	}
	public void setAttribute(String key, Object val)
	{
		attributes.put(key, val);
	}
	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}
	public void removeAttribute(String key)
	{
		attributes.remove(key);
	}
	public String getId()
	{
		return id;
	}
}
