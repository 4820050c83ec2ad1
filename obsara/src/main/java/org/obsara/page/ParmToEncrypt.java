/*
 * Public mutable pair holding a parameter name and a key string.
 */
package org.obsara.page;

public class ParmToEncrypt
{
	public String name = null;
	public String enckey = null;
	
	public ParmToEncrypt(String name, String enckey)
	{
		this.name = name;
		this.enckey = enckey;
	}	
}
