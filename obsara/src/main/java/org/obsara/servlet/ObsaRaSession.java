/*
 * Declares the attribute storage and session id that every framework session adapter must
 * implement.
 */
package org.obsara.servlet;

public abstract class ObsaRaSession
{	public abstract void setAttribute(String name,Object value);
    public abstract Object getAttribute(String name);
    public abstract void removeAttribute(String name);
    public abstract String getId();
}
