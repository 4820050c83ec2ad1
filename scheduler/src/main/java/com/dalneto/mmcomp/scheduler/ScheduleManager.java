/*
 * A startable service that keeps Quartz jobs in line with the "scheduledCommand" configuration
 * units. doStart checks the licence, takes the logger and starts a daemon thread. run then wakes
 * every scan interval, sums the units' hash codes and, when the sum changes, shuts the old
 * scheduler down and schedules every unit afresh. Each unit becomes a BatchCommand, a JobDetail
 * running BatchExecutionJob with scope, template, session, log definition and language in its data
 * map, and a trigger. doStop shuts the scheduler down and ends the loop.
 */
package com.dalneto.mmcomp.scheduler;

import com.dalneto.mmas.LicenceManager;

import java.text.ParseException;
import java.util.Date;

import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.log.Logger;
import org.obsara.servlet.SystemConfig;
import org.obsara.startable.Startable;
import org.obsara.startable.StartableContext;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class ScheduleManager implements Startable, Runnable
{
	SchedulerFactory schedulerFactory;
	Scheduler scheduler = null;
	private Thread thread = null;
	private boolean stopped = false;
	/**
	 * Starting at -1 makes the first scan reschedule unless the sum happens to be -1; an empty
	 * unit list sums to 0.
	 */
	private long lastUnitsHash = -1;	
	Logger logger;
	
	private long unitsHash(ConfigUnit[] pul)
	{
		// The sum ignores unit order and wraps silently on overflow.
		long hval = 0;
		for (int i = 0; i < pul.length; i++)
			hval += pul[i].hashCode();
		return hval;
	}
	
	public void run() 
	{
		while (!stopped)
		{
			try 
			{
				// Sleeps before scanning, so nothing is scheduled until one full interval after
				// start.
				thread.sleep(1000L * SystemConfig.configurationScanIntervalInSeconds());
				ConfigUnit[] pul = ConfigCache.getUnits("scheduledCommand");
				boolean unitsChanged = false;
				long unitsHash = unitsHash(pul);
				if (unitsHash != lastUnitsHash)
				{
					lastUnitsHash = unitsHash;
					unitsChanged = true;
				}
				if (unitsChanged)
				{
					rescheduleAll(pul);
				}
			}
			catch(Exception ex)
			{
				// Any scan or scheduling error is printed and the loop continues with the next
				// interval.
				ex.printStackTrace();
			}
		}		
	}
	
	private void rescheduleAll(ConfigUnit[] pul) throws org.quartz.SchedulerException
	{
		// shutdown old scheduler
		if (scheduler != null)
			scheduler.shutdown(true);
		scheduler = new StdSchedulerFactory().getScheduler();
		scheduler.start();
		for (int i = 0; i < pul.length; i++)
			try 
			{
				scheduleUnit(pul[i]);
			}
			catch (ConfigurationException e) 
			{
				// A unit with bad configuration is printed and skipped; the remaining units are
				// still scheduled.
				e.printStackTrace();
			}
	}
	
	private void scheduleUnit(ConfigUnit pu) throws ConfigurationException
	{
		BatchCommand bc = new BatchCommand(pu);
		// The job name defaults to the unit's name and the group to "Public".
		JobDetail jd = new JobDetail(bc.getJobName(bc.getName()), bc.getGroupName("Public"), BatchExecutionJob.class);
		String configScope = pu.getPageName();
		// Drops one trailing dot, so "reports." becomes "reports".
		if (configScope != null && configScope.length() > 0 && configScope.charAt(configScope.length() - 1) == '.')
			configScope = configScope.substring(0, configScope.length() - 1);
		JobDataMap jdm = new JobDataMap();
		jdm.put("configScope", configScope);
		jdm.put("processTemplate", bc.getTemplateName());
		jdm.put("sessionId", bc.getSessionId(""));
		jdm.put("logdef", bc.getLogDefinition());
		String lng = bc.getLanguage(null);
		// The value "ml" is treated as no language, so the request keeps its "en" default.
		if (lng != null && !lng.equals("ml"))
			jdm.put("language", lng);
		jd.setJobDataMap(jdm);
		
		// triggers 
		Trigger trigger;
		String cname = bc.getCronName("");
		String cronString = bc.getCronString();
		try
		{
			Date startTime = null;
			long interval = 0;
			
			String bootTimePrefix = "BOOT_TIME + ";
			// "BOOT_TIME + 30" gives a one-shot trigger 30 seconds from now, and a bare number is
			// read as epoch milliseconds. Anything that fails to parse as a long, such as "0 30 8
			// * * ? *", falls through to the cron trigger below.
			if (cronString.startsWith(bootTimePrefix))
			{
				startTime = new Date();
				startTime.setTime(startTime.getTime() + (1000 * Long.parseLong(cronString.substring(bootTimePrefix.length()))));
			}
			else
			{
				startTime = new Date();
				startTime.setTime(Long.parseLong(cronString));
			}
			
			if (logger.LEVEL2)
				logger.print("Utilizing simple trigger for '" + cname + "'");
			
			trigger = new SimpleTrigger(cname, bc.getGroupName("Public"), startTime);
		}
		catch (Exception e)
		{			
			if (logger.LEVEL2)
				logger.print("Utilizing crone trigger for '" + cname + "' with expression " + cronString);
			try
			{
				trigger = new CronTrigger(cname, bc.getGroupName("Public"), cronString);
			}
			catch (ParseException pexe)
			{
				logger.printex("Cannot parse cron expression", pexe);
				// A cron expression that cannot be parsed is logged and its unit is left
				// unscheduled.
				return;	
			}
		}		
		
		try
		{
			scheduler.scheduleJob(jd, trigger);
		}
		catch (org.quartz.SchedulerException e)
		{
			logger.printex("Cannot schedule job ...", e);
			return;
		}
		if (logger.LEVEL1)
			logger.print("Template '" + bc.getTemplateName() + "' scheduled...");
	}
	
	public void doStart(StartableContext initialContext)
	{
		try
		{
			// Without a valid licence the exception is caught below, so the thread never starts
			// and logger stays null.
			if (!LicenceManager.getInstance().isLicenceValid("mor.Scheduler", null))
				throw new SchedulerException("NO_LICENCE_AVAILABLE", new String[] {"mor.Scheduler"}, null);
			logger = initialContext.logger;
			logger.setId("BPro Job Scheduler");
			logger.print("Scheduler started ...");
			thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void doStop() 
	{
		try
		{
			// scheduler is only created after the first configuration scan
			if (scheduler != null)
				scheduler.shutdown(true);
			// The loop checks this flag only after its current sleep ends.
			stopped = true;
			if (logger != null)
				logger.print("Stopping ScheduleManager...");
		}
		catch (org.quartz.SchedulerException se)
		{
			se.printStackTrace();
		}
	}
}
