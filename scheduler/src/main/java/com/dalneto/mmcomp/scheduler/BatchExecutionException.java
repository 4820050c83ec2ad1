/*
 * Exception for batch run failures; the message-key constructor passes mor_bpro to the parent
 * alongside the key and parameters.
 */
package com.dalneto.mmcomp.scheduler;

import org.obsara.exception.ObsaRaException;

public class BatchExecutionException extends ObsaRaException
{
	public BatchExecutionException(Exception nestedException)
	{
		super(nestedException);
	}
	
	public BatchExecutionException(String errorMessage)
	{
		super(errorMessage);
	}
	
	public BatchExecutionException(String messageKey, String[] parameters, Exception nestedException)
	{
		super(messageKey, parameters, nestedException, "mor_bpro");
	}
}
