/*
 * Signals failure to build a response, carrying a message, message arguments or root cause;
 * buildResponse wraps page-generation errors in it.
 */
package org.obsara.servlet;

public class ResponseBuildingException extends ServiceException
{	public ResponseBuildingException(Exception rootCause)
	{	super(rootCause);
	}
	
    public ResponseBuildingException(String messsage)
    {   super(messsage);
    }

    public ResponseBuildingException(String messsage,String[] arguments,Exception rootCause)
    {   super(messsage,arguments,rootCause);
    }
}
