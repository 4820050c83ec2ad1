/*
 * Configuration exception whose constructors only pass a message, a root cause, or a message with
 * arguments and cause to the superclass.
 */
package org.obsara.config;

public class ConfigParameterException extends ConfigurationException
{
	public ConfigParameterException(Exception rootCause)
	{
		super(rootCause);
	}

	public ConfigParameterException(String messsage)
	{
		super(messsage);
	}

	public ConfigParameterException(String messsage, String[] arguments, Exception rootCause)
	{
		super(messsage, arguments, rootCause);
	}
}
