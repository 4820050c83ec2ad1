package com.dalneto.mmcomp.reporter.client;

import java.util.ArrayList;

/**
 * The print jobs collected in one request for the client printer, in the order they were added.
 */
public class PrintJobs
{
	/**
	 * Holds PrintJob objects only, since addJob is the sole writer.
	 */
	private ArrayList jobs = new ArrayList();

	public void addJob( PrintJob job )
	{
		jobs.add( job );
	}
}
