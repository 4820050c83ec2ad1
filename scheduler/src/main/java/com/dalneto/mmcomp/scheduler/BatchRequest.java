/*
 * Lets the process framework run outside a web container. Parameters and attributes are plain
 * in-memory maps, the configuration scope is the Quartz job group, and cookies, caching and paths
 * are empty or no-ops. The session comes from BatchSession, keyed by the job's sessionId, so jobs
 * with the same id share session attributes. Building a response formats the forced datasources as
 * XML and prints them to standard output.
 */
package com.dalneto.mmcomp.scheduler;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.obsara.adom.ADOM;
import org.obsara.page.ADOMFormatingException;
import org.obsara.page.ADOMFormatter;
import org.obsara.page.PageXMLData;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ResponseBuildingException;
import org.obsara.util.XString;
import org.quartz.JobExecutionContext;

public class BatchRequest extends ObsaRaRequest
{
	HashMap parameters = new HashMap();
	HashMap attributes = new HashMap();
	JobExecutionContext jobContext = null;
	
	public BatchRequest(JobExecutionContext jobContext)
	{
		this.jobContext = jobContext;
		// Seeds the "_template" parameter with the Quartz job name.
		parameters.put("_template", this.jobContext.getJobDetail().getName());
		// initialize session
		mmsession = BatchSession.getSession(this.jobContext.getJobDetail().getJobDataMap().getString("sessionId"));
	}
	public String getConfigurationScope() 
	{
		return jobContext.getJobDetail().getGroup();
	}
	public String getMethod() 
	{
		return "BATCH";
	}
	public String getLanguage() 
	{
		// Falls back to "en" until setLanguage is called.
		return lang == null ? "en" : lang;
	}
	public void setLanguage(String lng)
	{
		lang = lng;
	}
	public String getPlainParameter(String name) 
	{
		return (String)parameters.get(name);
	}
	public String getPlainParameter(String name, String defaultValue) 
	{
		String val = (String)parameters.get(name);
		return val == null ? defaultValue : val;
	}
	public String getParameter(String name) 
	{
		return getPlainParameter(name);
	}
	public String getParameter(String name, String defaultValue) 
	{
		return getPlainParameter(name, defaultValue);
	}
	public Enumeration getParameterNames() 
	{
		// Copies the keys into a fresh Vector, so the returned enumeration is not affected by
		// later parameter changes.
		Vector pn = new Vector();
		for (Iterator it = parameters.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			pn.add(entry.getKey());
		}
		return pn.elements();
	}
	public void setNoCache() {}
	public String[] getParameterValues(String name) 
	{
		// Always returns a one-element array, which holds null when the parameter is absent.
		return new String[]{getParameter(name)};
	}
	public String getRequestInfo(String name) 
	{
		return null;
	}
	public void buildResponse(String configurationScope) throws ResponseBuildingException  
	{
		printDatasources();
	}
	public void buildErrorResponse(String configurationScope) throws ResponseBuildingException 
	{
		printDatasources();
	}
	public void buildingErrorResponse() 
	{
	}
	public String getContextPath() 
	{
		return "";
	}
	public String getApplicationPath()
	{
		return "";
	}
	public void setAttribute(String name, Object value) 
	{
		attributes.put(name, value);
	}
	public Object getAttribute(String name) 
	{
		return attributes.get(name);
	}
	public void removeAttribute(String name)
	{
		attributes.remove(name);		
	}
	public void setCookieValue(String name , String value , int days)
	{		
	}
	public String getCookieValue(String name)
	{
		return "";
	}
	private void printDatasources()
	{
		PageXMLData xmlData = null;
		Hashtable fds = getForcedDatasources();
		if (fds != null)
		{
			Enumeration e = fds.keys();
			while ( e.hasMoreElements())
			{
				try
				{
					String topTagDesc = (String)e.nextElement();
					// Each key is split at '=' into a root tag and a top tag, with "" as the
					// fallback passed to each split.
					String rootTag = XString.before(topTagDesc, '=', "");
					String topTag = XString.after(topTagDesc, '=', "");
				
					ADOM adom = (ADOM)fds.get(topTagDesc);
					ADOMFormatter fmt = new ADOMFormatter(adom, this, rootTag, topTag);
					// The XML holder is created only after the first successful format, so nothing
					// is printed when no datasource formats.
					if (xmlData == null) xmlData = new PageXMLData();
					xmlData.append(fmt.format());
				} catch (ADOMFormatingException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		if (xmlData != null)
			System.out.println(xmlData.getXml());
	}
}
