/*
 * A Quartz job that runs one scheduled process template. It builds a BatchRequest from the job
 * context and copies language, input parameters, process blocks and ADOMs from the job data map
 * onto the request. It then has ExecutionManager run the template in the configured scope. The
 * response is always built and closables processed afterwards. Failures are printed and swallowed,
 * except a failed process-block registration, which aborts the job as a JobExecutionException
 * before anything runs.
 */
package com.dalneto.mmcomp.scheduler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.obsara.adom.ADOM;
import org.obsara.log.LogDefinition;
import org.obsara.process.ExecutionManager;
import org.obsara.process.ProcessBlock;
import org.obsara.process.ProcessBlockPool;
import org.obsara.process.ProcessManagingException;
import org.obsara.servlet.ResponseBuildingException;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BatchExecutionJob implements Job 
{
	public void execute(JobExecutionContext jobCtx) throws JobExecutionException 
	{
		BatchRequest req = new BatchRequest(jobCtx);
		
		JobDataMap jobDataMap =  jobCtx.getJobDetail().getJobDataMap();
		
		String processTemplate = jobDataMap.getString("processTemplate");
		String configScope = jobDataMap.getString("configScope");
		LogDefinition logDef = (LogDefinition)jobDataMap.get("logdef");
		String language = (String)jobDataMap.get("language");

		if (language != null)
			req.setLanguage(language);
		
		HashMap params = (HashMap)jobDataMap.get("inputParameters");
		if (params != null)
			req.parameters = params;
		
		// add process blocks
		HashMap pblocksToAdd = (HashMap)jobDataMap.get("processBlocks");
		if (pblocksToAdd != null)
		{
			for (Iterator it = pblocksToAdd.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it.next();
				String blockName = (String)entry.getKey();
				ProcessBlock block = (ProcessBlock)entry.getValue();
				try
				{
					ProcessBlockPool.getPool(req).addBlock(blockName, block);
				} catch (ProcessManagingException e)
				{
					throw new JobExecutionException(e);
				}
			}
		}
		
		// add ADOMs
		HashMap adoms = (HashMap)jobDataMap.get("adoms");
		if (adoms != null)
		{
			for (Iterator it = adoms.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry)it.next();
				String name = (String)entry.getKey();
				ADOM adom = (ADOM)entry.getValue();
				// Each ADOM becomes a request attribute with an "ADOM_" prefix; for example, the
				// name "orders" is stored as "ADOM_orders".
				req.setAttribute("ADOM_" + name, adom);
			}
		}
		
		try
		{
			req.adjustVarsToPage(configScope);
			ExecutionManager em = ExecutionManager.getExecutionManager(processTemplate, configScope, req, logDef);
			int execResult = em.execute();
			// A result of 12 or more only prints a message; the job still ends normally as far as
			// Quartz is concerned.
			if (execResult >= 12)
			{
				System.out.println("ERROR IN BATCH JOB");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try 
			{
				// The nested finally makes processClosables run even when buildResponse throws.
				try
				{
					req.buildResponse(configScope);
				}
				finally
				{
					try
					{
						req.processClosables();
					}
					catch (Exception procEx)
					{
						procEx.printStackTrace();
					}
				}
			} 
			catch (ResponseBuildingException e) 
			{
				e.printStackTrace();
			}
		}
	}
}
