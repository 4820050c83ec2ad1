package com.dalneto.mmcomp.scheduler;

import com.dalneto.mmas.LicenceManager;

import java.util.Date;
import java.util.HashMap;

import org.obsara.adom.ADOMUtils;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Expression;
import org.obsara.log.LogDefinition;
import org.obsara.process.FormProcessBlock;
import org.obsara.process.ProcessBlock;
import org.obsara.process.ProcessBlockPool;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessManagingException;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 使用 Quartz 排程 Template 執行的 ObsaRa 操作類別<br/><br/>
 *
 * <h3>Input Parameters</h3>
 *
 * <pre class="inputparams">
 * jobName [未填寫-使用 step 名稱] 排定的 Job 的名稱
 * </pre>
 *
 * <pre class="inputparams">
 * groupName [未填寫-顯示為Public] 排定的 Job 與 Trigger 的群組名稱
 * </pre>
 *
 * <pre class="inputparams">
 * adoms [未填寫-顯示為null] (Optional) ADOMs passed to the job. The value is a comma separated list of
 * "localName:adomPath" pairs. If the local name is omitted, the ADOM path is used as the local name.
 * If an item has the form "r:name", "s:name" or "a:name", "name" is used as the local name and the whole item as the ADOM path.
 * </pre>
 *
 * <pre class="inputparams">
 * cron.compact [未填寫-顯示為null] (Optional) Trigger expression in Cron form: seconds, minutes, hours,
 * day-of-month, month, day-of-week and year separated by spaces. If the value is a number, it is taken as
 * a time in milliseconds and a simple trigger firing once at that time is used.
 * <span class="inputparnote">If this parameter is defined, other cron components are ignored.</span>
 * </pre>
 *
 * <pre class="inputparams">
 * cron.name [未填寫-顯示為""] The name of the trigger.
 * </pre>
 *
 * <pre class="inputparams">
 * cron.seconds [未填寫-顯示為*] Seconds component of the Cron expression
 * </pre>
 *
 * <pre class="inputparams">
 * cron.minutes [未填寫-顯示為*] Minutes component of the Cron expression
 * </pre>
 *
 * <pre class="inputparams">
 * cron.hours [未填寫-顯示為*] Hours component of the Cron expression
 * </pre>
 *
 * <pre class="inputparams">
 * cron.dom [未填寫-顯示為*] Day-of-month component of the Cron expression
 * </pre>
 *
 * <pre class="inputparams">
 * cron.month [未填寫-顯示為*] Month component of the Cron expression
 * </pre>
 *
 * <pre class="inputparams">
 * cron.dow [未填寫-顯示為?] Day-of-week component of the Cron expression
 * </pre>
 *
 * <pre class="inputparams">
 * cron.year [未填寫-顯示為*] Year component of the Cron expression
 * </pre>
 *
 * <pre class="inputparams">
 * processTemplate (Required) The template that will be executed.
 * </pre>
 *
 * <pre class="inputparams">
 * sessionId [未填寫-顯示為""] (Optional) Session id passed to the job. It is also passed as the config scope.
 * </pre>
 *
 * <pre class="inputparams">
 * inputParams [未填寫-顯示為null] (Optional) Input parameters that will be passed to the template, as a comma
 * separated list of "name:expression" pairs. Each expression is evaluated when the job is scheduled.
 * Example: p1:parameter.value,p2:form.process.DTY
 * </pre>
 *
 * <pre class="inputparams">
 * logger [未填寫-顯示為DefaultLogger] Logger used by the scheduled job
 * </pre>
 *
 * <pre class="inputparams">
 * logLevel [未填寫-顯示為0] Log level used by the scheduled job
 * </pre>
 *
 * <pre class="inputparams">
 * processBlocks [未填寫-顯示為null] (Optional) Process blocks passed to the job, as a comma separated list of
 * "alias:blockName" pairs. If the alias is omitted, the block name is used. Form process blocks are passed as memory clones.
 * </pre>
 *
 * <pre class="inputparams">
 * language [未填寫-使用 request 語言] Language for job execution. The value "ml" is not passed to the job.
 * </pre>
 **/
public class SchedulerProcess extends org.obsara.process.Process {

	/**
	 * 作業名稱
	 **/
	ConfigParameter jobName = null;

	/**
	 * 作業群組
	 **/
	ConfigParameter groupName = null;

	ConfigParameter processTemplate = null;

	ConfigParameter sessionId = null;

	ConfigParameter cronCompact = null;

	ConfigParameter cronSeconds = null;

	ConfigParameter cronMinutes = null;

	ConfigParameter cronHours = null;

	ConfigParameter cronDom = null;

	ConfigParameter cronMonth = null;

	ConfigParameter cronDow = null;

	ConfigParameter cronYear = null;

	ConfigParameter cronName = null;

	ConfigParameter loggerName = null;

	ConfigParameter logLevel = null;

	ConfigParameter processBlocks = null;

	ConfigParameter adoms = null;

	ConfigParameter inputParams = null;

	ConfigParameter language = null;

	Scheduler scheduler = null;

	/**
	 * @see org.obsara.process.Process#prepare()
	 */
	public void prepare() throws ProcessException {
		try {
			// The licence check runs before any parameter is read or any scheduler is created.
			// Without a licence, the prepare step fails and processRecord is never reached.
			if (!LicenceManager.getInstance().isLicenceValid("mor.Scheduler", request)) {
				throw new SchedulerException("NO_LICENCE_AVAILABLE", new java.lang.String[] { "mor.Scheduler" }, null);
			}

			jobName = processConfig.getParameter("jobName");
			groupName = processConfig.getParameter("groupName");
			processTemplate = processConfig.getParameter("processTemplate");
			sessionId = processConfig.getParameter("sessionId");
			cronCompact = processConfig.getParameter("cron.compact");
			cronSeconds = processConfig.getParameter("cron.seconds");
			cronMinutes = processConfig.getParameter("cron.minutes");
			cronHours = processConfig.getParameter("cron.hours");
			cronDom = processConfig.getParameter("cron.dom");
			cronMonth = processConfig.getParameter("cron.month");
			cronDow = processConfig.getParameter("cron.dow");
			cronYear = processConfig.getParameter("cron.year");
			cronName = processConfig.getParameter("cron.name");
			loggerName = processConfig.getParameter("logger");
			logLevel = processConfig.getParameter("logLevel");
			processBlocks = processConfig.getParameter("processBlocks");
			adoms = processConfig.getParameter("adoms");
			inputParams = processConfig.getParameter("inputParams");
			language = processConfig.getParameter("language");

			// StdSchedulerFactory creates its scheduler from the Quartz properties available at
			// runtime. This call does not start that scheduler.
			scheduler = new StdSchedulerFactory().getScheduler();
		} catch (Exception e) {
			throw new ProcessException(e);
		}
	}

	/**
	 * @see org.obsara.process.Process#processRecord(org.obsara.process.ProcessRecord)
	 */
	public void processRecord(ProcessRecord prcRec) throws ProcessException {

		try {
			String jobName = this.jobName.resolve(request).stringValue(callDef.getStepName());
			String jobGroupName = this.groupName.resolve(request).stringValue("Public");
			// The job name falls back to the step name and the group falls back to "Public". The
			// group is reused for the trigger below.
			JobDetail jobDetail = new JobDetail(jobName, jobGroupName, BatchExecutionJob.class);
			JobDataMap jobData = new JobDataMap();
			jobData.put("processTemplate", processTemplate.resolve(request).stringValue());
			jobData.put("sessionId", sessionId.resolve(request).stringValue(""));
			// The session id is stored twice, as the session and as the config scope, so the job
			// sees the same value under both keys.
			jobData.put("configScope", sessionId.resolve(request).stringValue(""));
			jobData.put("logdef", new LogDefinition(loggerName.resolve(request).stringValue("DefaultLogger"), logLevel.resolve(request).intValue(0)));
			jobData.put("processBlocks", parseProcessBlocks(processBlocks.resolve(request).stringValue(null)));
			jobData.put("adoms", parseAdoms(adoms.resolve(request).stringValue(null)));
			jobData.put("inputParameters", parseInputParameters(request, inputParams.resolve(request).stringValue(null)));
			String language = this.language.resolve(request).stringValue(request.getLanguage());
			// The value "ml" is never put into the job data, so the job then runs without a
			// language entry.
			if (language != null && !language.equals("ml")) {
				jobData.put("language", language);
			}
			jobDetail.setJobDataMap(jobData);
			// An empty cron.name gives the trigger an empty name, and the trigger shares the job's
			// group.
			String fireName = cronName.resolve(request).stringValue("");
			String fireExpr = this.buildCronExpression();
			Trigger trigger = null;
			// A numeric expression is a fire time in milliseconds; anything else is a cron expression
			try {
				// Any expression that parses as a long is taken as an absolute epoch time in
				// milliseconds and gets a one-shot SimpleTrigger. The value 0 therefore means a
				// fire time at the epoch, not "now".
				long fireTime = Long.parseLong(fireExpr);
				Date fireDate = new Date();
				fireDate.setTime(fireTime);
				if (logger.LEVEL2) {
					logger.print("Utilizing simple trigger for '" + fireName + "'");
				}
				trigger = new SimpleTrigger(fireName, jobGroupName, fireDate);
			} catch (Exception e) {
				if (logger.LEVEL2) {
					logger.print("Utilizing crone trigger for '" + fireName + "' with expression " + fireExpr);
				}
				trigger = new CronTrigger(fireName, jobGroupName, fireExpr);
			}

			// The job and its trigger are stored together. Scheduling the same jobName and group a
			// second time fails in Quartz, because the job key already exists.
			scheduler.scheduleJob(jobDetail, trigger);
			if (logger.LEVEL1) {
				logger.print("Template '" + processTemplate + "' scheduled...");
			}
		} catch (Exception e) {
			throw new ProcessException(e);
		}
	}

	/**
	 * Builds the seven-field Quartz cron string in the order seconds, minutes, hours,
	 * day-of-month, month, day-of-week, year. A non-empty cron.compact wins outright, and the
	 * separate fields are then not resolved at all. With no field set the result is "* * * * * ?
	 * *", which fires every second.
	 */
	private String buildCronExpression() throws ConfigParameterException {
		if (cronCompact.hasValue()) {
			return cronCompact.resolve(request).stringValue();
		} else {

			StringBuffer cronExpr = new StringBuffer(20);
			cronExpr.append(cronSeconds.resolve(request).stringValue("*"));
			cronExpr.append(' ');

			cronExpr.append(cronMinutes.resolve(request).stringValue("*"));
			cronExpr.append(' ');

			cronExpr.append(cronHours.resolve(request).stringValue("*"));
			cronExpr.append(' ');

			cronExpr.append(cronDom.resolve(request).stringValue("*"));
			cronExpr.append(' ');

			cronExpr.append(cronMonth.resolve(request).stringValue("*"));
			cronExpr.append(' ');

			// Day-of-week defaults to "?" and not "*" because Quartz rejects an expression in
			// which both day-of-month and day-of-week are specified. Setting cron.dow without also
			// setting cron.dom to "?" gives an expression that CronTrigger refuses.
			cronExpr.append(cronDow.resolve(request).stringValue("?"));
			cronExpr.append(' ');

			cronExpr.append(cronYear.resolve(request).stringValue("*"));
			return cronExpr.toString();
		}
	}

	private HashMap parseProcessBlocks(String blocks) throws ProcessManagingException {
		HashMap processBlocks = new HashMap();
		if (blocks != null) {
			StringParser blckCfg = new StringParser(blocks, ',');
			blckCfg.trimmed();
			while (blckCfg.hasMore()) {
				String blockCfg = blckCfg.nextItem();
				String blockName = XString.after(blockCfg, ':');
				String alias = XString.before(blockCfg, ':', blockName);
				ProcessBlock block = ProcessBlockPool.getPool(request).getBlock(blockName);
				// Form process blocks are replaced by their memory clones, while other blocks are
				// stored as the pooled instance itself. An item without a colon uses the block
				// name as its alias, and a repeated alias overwrites the earlier entry.
				if (block instanceof FormProcessBlock) {
					processBlocks.put(alias, ((FormProcessBlock) block).memoryProcessBlockClone());
				} else {
					processBlocks.put(alias, block);
				}
			}
		}
		return processBlocks;
	}

	private HashMap parseAdoms(String adoms) throws ProcessManagingException {
		HashMap pAdoms = new HashMap();
		if (adoms != null) {
			StringParser adomCfg = new StringParser(adoms, ',');
			adomCfg.trimmed();
			while (adomCfg.hasMore()) {
				String adomCfgItem = adomCfg.nextItem();
				String adomPath = XString.after(adomCfgItem, ':');
				String localName = XString.before(adomCfgItem, ':', adomPath);

				// "r:name", "s:name" or "a:name" without a local name: use name as the local name
				if ((localName.equals("r") || localName.equals("s") || localName.equals("a")) && adomPath.indexOf(":") == -1 &&
				    (adomCfgItem.indexOf(localName + ":" + adomPath) > -1)) {
					String scope = localName;
					localName = adomPath;
					adomPath = scope + ":" + adomPath;
				}

				// The ADOM is resolved now, while the request is still alive, and the result is
				// what the job receives later. A duplicate local name overwrites the earlier
				// entry.
				pAdoms.put(localName, ADOMUtils.findADOM(request, adomPath));
			}
		}
		return pAdoms;
	}

	private HashMap parseInputParameters(ObsaRaRequest request, String parList) throws EvaluationException {
		HashMap params = new HashMap();
		if (parList != null) {
			StringParser paramParser = new StringParser(parList, ',');
			paramParser.trimmed();
			while (paramParser.hasMore()) {
				String parCfg = paramParser.nextItem();
				// Items with an empty name or an empty expression are skipped silently, and that
				// includes items that have no colon at all.
				String pname = XString.before(parCfg, ':', "").trim();
				String pexpr = XString.after(parCfg, ':', "").trim();
				if (pname.length() == 0 || pexpr.length() == 0) {
					continue;
				}
				Expression expr = new Expression(pexpr, request.getSymbolResolver());
				// The expression is evaluated at scheduling time against this request's symbols,
				// so the job receives the value and not the expression. The job never re-evaluates
				// it when it fires.
				params.put(pname, expr.eval());
			}
		}
		return params;
	}

	/**
	 * @see org.obsara.process.Process#finalizeProcess()
	 */
	public void finalizeProcess() throws ProcessException {
	}

}
