/*
 * Package-specific exception that hands a cause, message or message arguments straight to
 * ObsaRaException constructors.
 */
package org.obsara.mmcomp.adom;

import org.obsara.exception.ObsaRaException;

public class AMLException extends ObsaRaException
{
	public AMLException(Exception rootCause)
	{
		super(rootCause);
	}

	public AMLException(String mesg)
	{
		super(mesg);
	}

	public AMLException(String mesg, String[] arguments, Exception rootCause)
	{
		// Only this constructor passes the fixed "mor_adom" value alongside message, arguments and
		// cause.
		super(mesg,arguments,rootCause,"mor_adom");
	}
}
