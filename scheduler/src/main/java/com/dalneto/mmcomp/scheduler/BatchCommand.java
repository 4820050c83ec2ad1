/*
 * Reads one scheduled-command configuration unit into named parameters: job and group names,
 * session id, language, a precondition expression, a log definition, a process template with its
 * params, and the cron fields. The constructor walks the unit's nodes once, storing recognised
 * node names in fields and any other name in the inherited params map. The getters then fall back
 * to the caller's default, or a fixed one, when a node was absent. getCronString assembles the
 * schedule expression from the separate cron fields and caches it for later calls.
 */
package com.dalneto.mmcomp.scheduler;

import java.util.HashMap;

import org.obsara.config.Config;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigNodeList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.Expression;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BatchCommand extends Config 
{
	private ConfigParameter templateName = null;
	private ConfigParameter precond = null;
	private LogConfigParameter logParameter = null;
	private ConfigParameter jobName = null;
	private ConfigParameter groupName = null;
	private ConfigParameter sessionId = null;
	private ConfigParameter cronCompact = null;
	private ConfigParameter cronSeconds = null;
	private ConfigParameter cronMinutes = null;
	private ConfigParameter cronHours = null;
	private ConfigParameter cronDom = null;
	private ConfigParameter cronMonth = null;
	private ConfigParameter cronDow = null;
	private ConfigParameter cronYear = null;
	private ConfigParameter cronName = null;
	private ConfigParameter language = null;
	private String cronString = null;
	
	public BatchCommand(ConfigUnit pu) throws ConfigurationException
	{
		super(pu, false);
		loadNodes(pu.getConfigNodeList());
	}
	
	/**
	 * Matching is by exact node name, so each recognised name fills its own field and a repeated
	 * node overwrites the earlier one.
	 */
	private void loadNodes(ConfigNodeList nodeList) throws ConfigParameterException
	{
		for (int i = 0; i < nodeList.size(); i++)
		{
			ConfigNode node = nodeList.get(i);
			String nodeName = node.getName();
			if (nodeName.equals("log"))
				logParameter = new LogConfigParameter(node.getElement());
			else if (nodeName.equals("precond"))
			{
				// A blank or whitespace-only precondition leaves precond null, so getPrecond
				// returns null instead of an expression.
				String val = node.getValue().trim();
				if (val.length() > 0)
					precond = new ConfigParameter("precond", val);
			}
			else if (nodeName.equals("processTemplate"))
				loadProcessTemplate((Element)node.getNode());
			else if (nodeName.equals("jobName"))
				jobName = new ConfigParameter("jobName", node.getValue());
			else if (nodeName.equals("groupName"))
				groupName = new ConfigParameter("groupName", node.getValue());
			else if (nodeName.equals("sessionId"))
				sessionId = new ConfigParameter("sessionId", node.getValue());
			else if (nodeName.equals("language"))
				language = new ConfigParameter("language", node.getValue());
			else if (nodeName.equals("cron.compact"))
				cronCompact = new ConfigParameter("cron.compact", node.getValue());
			else if (nodeName.equals("cron.seconds"))
				cronSeconds = new ConfigParameter("cron.seconds", node.getValue());
			else if (nodeName.equals("cron.minutes"))
				cronMinutes = new ConfigParameter("cron.minutes", node.getValue());
			else if (nodeName.equals("cron.hours"))
				cronHours = new ConfigParameter("cron.hours", node.getValue());
			else if (nodeName.equals("cron.dom"))
				cronDom = new ConfigParameter("cron.dom", node.getValue());
			else if (nodeName.equals("cron.month"))
				cronMonth = new ConfigParameter("cron.month", node.getValue());
			else if (nodeName.equals("cron.dow"))
				cronDow = new ConfigParameter("cron.dow", node.getValue());
			else if (nodeName.equals("cron.year"))
				cronYear = new ConfigParameter("cron.year", node.getValue());
			else if (nodeName.equals("cron.name"))
				cronName = new ConfigParameter("cron.name", node.getValue());
			else
			{
				// The map is created only when the first unrecognised node appears, so getParams
				// can return null.
				if (params == null)
					params = new HashMap();
				params.put(nodeName, new ConfigParameter(nodeName, node.getValue()));
			}
		}
	}
	
	private void loadProcessTemplate(Element element)
	{
		// getElementsByTagName matches param elements at any depth below the template element, not
		// only its direct children.
		templateName = new ConfigParameter("Process Template Name", element.getAttribute("name"));
		// check for parameters
		NodeList paramNodes = element.getElementsByTagName("param");
		// When the template has no param elements, params is left untouched.
		if (paramNodes.getLength() > 0)
		{
			params = new HashMap(paramNodes.getLength());
			for (int i = 0; i < paramNodes.getLength(); i++)
			{
				Element paramElement = (Element)paramNodes.item(i);
				// Each param is keyed by its "name" attribute and holds its text content as a
				// ConfigParameter, like the entries stored by loadNodes.
				String paramName = paramElement.getAttribute("name");
				params.put(paramName, new ConfigParameter(paramName, paramElement.getTextContent()));
			}
		}
	}
	
	public Expression getPrecond() throws ConfigParameterException
	{
		// Returns null when there is no precond node or it was blank.
		return precond == null ? null : precond.expressionValue();
	}
	
	public LogDefinition getLogDefinition() throws ConfigParameterException
	{
		// Without a log node, a logger named DefaultLogger with level 0 is used.
		return logParameter == null ? new LogDefinition("DefaultLogger", 0) : logParameter.getLogDefinition(null);
	}
	
	public String getCronName(String defaultValue)
	{
		return cronName == null ? defaultValue : cronName.stringValue(defaultValue);
	}
	public String getSessionId(String defaultValue)
	{
		return sessionId == null ? defaultValue : sessionId.stringValue(defaultValue);
	}
	public String getLanguage(String defaultValue)
	{
		return language == null ? defaultValue : language.stringValue(defaultValue);
	}
	public String getJobName(String defaultValue)
	{
		return jobName == null ? defaultValue : jobName.stringValue(defaultValue);
	}
	public String getGroupName(String defaultValue)
	{
		return groupName == null ? defaultValue : groupName.stringValue(defaultValue);
	}
	/**
	 * Unlike the other getters, this one has no default, because a job cannot be scheduled without
	 * a template.
	 */
	public String getTemplateName() throws ConfigParameterException
	{
		if (templateName == null)
			throw new ConfigParameterException("MISSING_CONFIGURATION_PARAMETER", new String[]{"process template name"}, null);
		return templateName.stringValue();
	}
	
	/**
	 * The cron.compact value takes precedence over the separate fields and is not stored in
	 * cronString. Any assembled result is cached, so later changes to the fields are not seen.
	 */
	public String getCronString()
	{
		if (cronString != null)
			return cronString;
		if (cronCompact != null && cronCompact.hasValue())
			return cronCompact.stringValue(null);
		
		// Fields are joined with single spaces in the order seconds, minutes, hours, day of month,
		// month, day of week, year. For example, seconds "0", minutes "30" and hours "8" give "0
		// 30 8 * * ? *".
		StringBuffer sb = new StringBuffer(20);
		sb.append(cronSeconds == null ? "* " : cronSeconds.stringValue("*"));
		sb.append(' ');
		sb.append(cronMinutes == null ? "*" : cronMinutes.stringValue("*"));
		sb.append(' ');
		sb.append(cronHours == null ? "*" : cronHours.stringValue("*"));
		sb.append(' ');
		sb.append(cronDom == null ? "*" : cronDom.stringValue("*"));
		sb.append(' ');
		sb.append(cronMonth == null ? "*" : cronMonth.stringValue("*"));
		sb.append(' ');
		// Day of week defaults to "?" rather than "*", unlike the other fields.
		sb.append(cronDow == null ? "?" : cronDow.stringValue("?"));
		sb.append(' ');
		sb.append(cronYear == null ? "*" : cronYear.stringValue("*"));
		
		cronString = sb.toString();
		
		return cronString;
	}
	
	/**
	 * May be null when the unit had neither unrecognised nodes nor template params.
	 */
	public HashMap getParams()
	{
		return params;
	}
}
