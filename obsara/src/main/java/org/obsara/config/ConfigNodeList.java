/*
 * Keeps DOM nodes in insertion order and wraps each in a new ConfigNode when fetched by index.
 */
package org.obsara.config;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class ConfigNodeList
{
	private ArrayList list = new ArrayList();
	
	public ConfigNodeList()
	{
	}
	
	public void addLast(Node node)
	{
		list.add(node);
	}
	
	public int size()
	{
		return list.size();
	}
	
	public ConfigNode get(int i)
	{
		return new ConfigNode((Node)list.get(i));
	}
}
