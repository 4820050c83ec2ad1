/*
 * Gives the first character of a string, or a space when the string is null or empty.
 */
package org.obsara.config;

class Char
{
	private char value = ' ';

	Char(String text) throws Exception
	{
		if(text!=null && text.length()>0) value = text.charAt(0); 
	}

	static char parseChar(String text) throws Exception
	{
		if(text!=null && text.length()>0) return text.charAt(0);
		return ' ';
	}
	
	char charValue()
	{
		return value;
	}
}
