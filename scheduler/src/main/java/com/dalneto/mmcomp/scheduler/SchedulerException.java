/*
 * A service exception for scheduler failures such as a missing licence; the message-key
 * constructor also sets the resource bundle name to mor_scheduler.
 */
package com.dalneto.mmcomp.scheduler;

import org.obsara.servlet.ServiceException;

public class SchedulerException extends ServiceException
{
	public SchedulerException(Exception nestedException)
	{
		super(nestedException);
	}
	
	public SchedulerException(String errorMessage)
	{
		super(errorMessage);
	}
	
	public SchedulerException(String messageKey, String[] parameters, Exception nestedException)
	{
		super(messageKey, parameters, nestedException);
		setResBundleName("mor_scheduler");
	}
}
