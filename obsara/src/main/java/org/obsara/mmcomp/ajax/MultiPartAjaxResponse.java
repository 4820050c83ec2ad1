/*
 * Collects AjaxResponse parts for one request and writes them as a single text body to the servlet
 * writer, with "$_RESPONSE_SEPARATOR_$" between parts. The constructor sets no-cache, the content
 * type and charset, and takes the writer, so it must run before anything else writes to the
 * response. Callers add parts, then call build or one of the error builders, then flush, which
 * closes the writer. build first appends a result-fields part and a paging-info part when the
 * request carries them. Errors are written as "!ERROR:" followed by message text.
 */
package org.obsara.mmcomp.ajax;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigurationException;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.DataSourceManager;
import org.obsara.datasrc.Paging;
import org.obsara.exception.ExceptionUtils;
import org.obsara.exception.ObsaRaException;
import org.obsara.page.PageDataRequest;
import org.obsara.page.PageGenerationException;
import org.obsara.page.PageManager;
import org.obsara.resource.Resource;
import org.obsara.resource.ResourceException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class MultiPartAjaxResponse
{
	private ObsaRaServletRequest request;
	private PrintWriter out;
	/**
	 * AjaxResponse objects in the order they are written; the parts added inside build go after
	 * every part a caller added.
	 */
	private ArrayList responses;
	
	public MultiPartAjaxResponse(ObsaRaRequest request) throws IOException
	{
		// The cast means a request that is not an ObsaRaServletRequest fails here with a
		// ClassCastException.
		this.request = (ObsaRaServletRequest) request;
		
		request.setNoCache();
		responses = new ArrayList();
		
		HttpServletResponse response = request.getResponse();
		
		// The _resp_enc (response encoding) is not mandatory.
		String enc = AjaxViewStateService.responseEncoding(request);
		// The charset is set before getWriter is called, so the writer encodes with it.
		response.setContentType("text/html; charset=" + enc);
		
		out = request.getResponse().getWriter();
	}
	
	public void addResponse(AjaxResponse response)
	{
		responses.add(response);
	}
	
	public void build() throws ConfigurationException
	{
		// Because these run at build time, their parts land last: with caller parts A and B plus
		// paging info P the body is A$_RESPONSE_SEPARATOR_$B$_RESPONSE_SEPARATOR_$P.
		addResultFields();
		addPagingInfo();
		
		for (int i = 0; i < responses.size(); i++)
		{
			AjaxResponse response = (AjaxResponse) responses.get(i);
			
			if (i > 0)
			{
				out.write("$_RESPONSE_SEPARATOR_$");
			}

			out.write(response.getResponseString());
		}
	}
	
	public void flush()
	{
		// Closing the writer ends the response body, so nothing can be written after flush.
		out.close();
	}
	
    private void addResultFields()
    {
		// Each entry becomes a property of the "*ResultFields" part; keys and values must be
		// Strings or the casts below fail.
		HashMap resultFields = (HashMap) request.getAttribute("ajax.result.fields");
			
		if (resultFields == null)
			return;
			
		AjaxResponse response = new AjaxResponse();
		
		response.setName("*ResultFields");
		response.setType("*ResultFields");


		Iterator itr = resultFields.entrySet().iterator();
		while (itr.hasNext())
		{
			Map.Entry entry = (Map.Entry) itr.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();
			
            response.addReponseProperty(name, value);
		}

		responses.add(response);
	}
	
    private void addPagingInfo() throws ConfigurationException
    {
		// Each _refreshds value is a ';'-separated list; for "x;ds:orders;ds:items" only "orders"
		// is handled.
		String[] defs = request.getParameterValues("_refreshds");
		if (defs == null)
		    return;
		    
	    AjaxResponse response = new AjaxResponse();
		response.setName("*PagingInfo");
		response.setType("*PagingInfo");
			
		for (int i = 0; i < defs.length; i++)
		{
		    String def = defs[i];
	    	StringParser par = new StringParser(def, ';');
	    	while (par.hasMore())
	    	{
	    	    String s = par.nextItem();
	    	    if (! s.startsWith("ds:"))
	    	        continue;
	    	    String dsname = XString.after(s, ':', null);
	    	    PageDataRequest pdr = null;
	    	    // The page's configured data request of that name maps the alias to the real data
	    	    // source name; a PageGenerationException leaves pdr null, and the alias itself is
	    	    // used as the data source name.
	    	    String pageName = request.getConfigurationScope();
	    	    try
	    	    {
	    	    	pdr = PageManager.getPageInfo(request, pageName).getPageConfig().getDataRequests().getDataRequest(dsname, request);	    	    	
	    	    }
	    	    catch(PageGenerationException ex) {}

	    	    if(pdr != null)
	    	    {
	    	    	dsname = pdr.getDataSourceName(request);
	    	    }
	    	    
	    	    if (dsname != null)
	    	    {
	    	            DataSourceConfig dsconfig = DataSourceManager.getDataSourceConfig(request, dsname);			
	    				Paging paging = new Paging(request, dsname, dsconfig, pdr);
	    				if (paging != null)
	    				{
	    		            response.addReponseProperty(dsname, paging.getPagingInfo());
	    				}
	    	    }
	    	    
	    	    // only the first datasource name of each parameter value is handled
	    	    break;
	    	}			
		}
		
	    // The paging part is added whenever _refreshds is present, even if no value named a data
	    // source.
	    responses.add(response);
    }

	public void buildError(Exception exception)
	
	{
		// Any failure while building the error is printed and swallowed, so the caller's flush
		// still runs.
		try
		{
			 
			SQLException se = null;
			String unitName;
			ADOMNode msgNode;
			if (exception instanceof ObsaRaException)
			{
				ObsaRaException e = (ObsaRaException) exception;

				if (e.getRootCause() != null && e.getRootCause().getMessage() != null)
				{
					// This root-cause message writes the text of messages already collected in the
					// request's message ADOMs instead of building a new message.
					if(e.getRootCause().getMessage().equals("PAGE_PROCESS_ERROR_WHEN_DOM_REQUESTED"))
					{
						out.write("!ERROR:" + collectMessageTextFromMessageADOMs());
						return;					
					}
				}

				// For ObsaRaException the message id is resolved against the exception's bundle
				// with its arguments. Other exceptions use their raw message as the id with no
				// unit name, so createMessage uses the "obsara" bundle.
				se = e.getOriginalSQLException();
				unitName = e.getResBundleName();
				msgNode = createMessage(unitName, e.getMessage(), e.getArguments(), e);
			}
			else
			{
				unitName = null;
				msgNode = createMessage(unitName, exception.getMessage(), null, exception);
				if (exception instanceof SQLException)
				{
					se = (SQLException) exception;
				}
			}

			if(se != null)
			{
				// The vendor error code and SQL state are attached to the message node.
				msgNode.setNodeValue("jdbc-error-code", se.getErrorCode() + "");
				msgNode.setNodeValue("jdbc-sql-state", se.getSQLState());
			}

			// The message node is rendered as text in the request's language.
			String errorText = org.obsara.servlet.Utils.generateMessageText(msgNode, request.getLanguage()); 			

			out.write("!ERROR:" + errorText);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	

	private String collectMessageTextFromMessageADOMs() throws ResourceException
	{
		return org.obsara.servlet.Utils.collectMessageTextFromMessageADOMs(request);	
	}

	public void buildErrorFromMesageAdoms()
	
	{
				
		// Writing is delegated to Utils using this object's writer.
		org.obsara.servlet.Utils.buildErrorFromMesageAdoms(request, out); 			

		
	}	

	/**
	 * Appends a message node to the "<bundle>_messages" request ADOM, creating it on first use;
	 * the bundle name is the unit name up to the first '.', or "obsara" when there is none.
	 */
	private ADOMNode createMessage(String unitName, String messageId, String[] arguments, Object details)
		throws Exception
	{
		Exception exception = null;
		String detailsStr = null;
		if (details instanceof Exception)
		{
		    exception = (Exception) details;	
		}
		else if(details instanceof String)
		{
			detailsStr  = (String) details;
		}
		
		// A null or empty id becomes "Error!", so every message node gets an id and a looked-up
		// text.
		if (messageId == null || messageId.length() == 0)
		    messageId = "Error!";
		    
		String resbundName = "obsara";
		if (unitName != null)
		    resbundName = XString.before(unitName, '.');

		String adomname = resbundName + "_messages";
		ADOM adom = request.getRequestADOM(adomname);
		if(adom == null)
		{
			adom = request.newRequestADOM(adomname);
			adom.setResBundleName(resbundName);
		}
				
		ADOMNode messageNode = new ADOMNode("message");
		adom.addNode(messageNode);
		
		messageNode.addAttribute("id", messageId);
		
		String messageText = "";
		if (messageId != null && messageId.length() > 0)
	        messageText = new Resource(messageId, arguments, resbundName).format(request.getLanguage());
		
		messageNode.setNodeValue("unitname", unitName);
		messageNode.setNodeValue("text", messageText);
		// An exception's full stack trace is stored under "details"; a String details value is
		// stored as is.
		if (exception != null)
			messageNode.setNodeValue("details", ExceptionUtils.getStackTrace(exception));
		else if (details != null)
			messageNode.setNodeValue("details", detailsStr);
			
		return messageNode;
	}

	/**
	 * Replaces CR LF, a lone CR or a lone LF with the two characters \n, and ' with \'. The buffer
	 * is only created at the first such character and starts with a copy of the text before it;
	 * with nothing to replace, the same string is returned. For example, "it's\r\nok" becomes
	 * it\'s\nok.
	 */
	public static String escape(String s)
	{
		StringBuffer b = null;
		int ln = s.length();
		for (int i = 0; i < ln; i++)
		{
			char c = s.charAt(i);
			char nc = i + 1 < ln ? s.charAt(i + 1) : ' ';
			switch (c)
			{
				case '\r' :
					if (b == null)
					{
						b = new StringBuffer(s.length() + 10);
						b.append(s.substring(0, i));
					}
					// For CR LF the CR is skipped, and the LF that follows writes the single \n.
					if (nc == '\n')
						continue;
					b.append("\\n");
					break;
				case '\n' :
					if (b == null)
					{
						b = new StringBuffer(s.length() + 10);
						b.append(s.substring(0, i));
					}
					b.append("\\n");
					break;
				case '\'' :
					if (b == null)
					{
						b = new StringBuffer(s.length() + 10);
						b.append(s.substring(0, i));
					}
					b.append("\\'");
					break;
				default :
					if (b != null)
						b.append(c);
					break;
			}
		}

		if (b == null)
			return s;
		return b.toString();
	}
}
