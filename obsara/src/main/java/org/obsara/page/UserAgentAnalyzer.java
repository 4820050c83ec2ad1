/*
 * Decides, once per session, whether a client should get XSLT, keeping each decision as a "true"
 * or "false" string in a session attribute. init loads pipe-separated substring lists from
 * SystemConfig. isXSLTCapable matches the user-agent header against those lists. isXSLTEnabled
 * also honours a cookie. Because results are cached, init must run before a session's first check.
 */
package org.obsara.page;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.obsara.servlet.SystemConfig;

public class UserAgentAnalyzer
{
	/**
	 * Both lists stay empty until init runs, and with empty lists every client is judged
	 * incapable.
	 */
	private static String[] validBrowsers = new String[0];
	private static String[] invalidBrowsers = new String[0];
	
	/**
	 * Returns the first matching cookie's value, or null when none matches or the request has no
	 * cookies.
	 */
	private static String getCookieValue(HttpServletRequest request, String cookieName)
	{
		Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
		{
			if (cookies[i].getName().equals(cookieName))
			{
				return cookies[i].getValue();
			}
		}
		return null;
	}

	public static boolean isXSLTEnabled(HttpServletRequest request)
	{
		HttpSession session = request.getSession();
		String canxslt = (String)session.getAttribute("XSLTEnabled");
		// A cached session decision overrides the cookie and the header, and any stored value
		// other than "true" counts as false.
		if (canxslt != null)
		{
			if (canxslt.equals("true"))
				return true;
			return false;
		}
		
		String cookie = getCookieValue(request, "XSLTEnabled");
		// Only a cookie equal to "false", in any case, disables XSLT; other values fall through to
		// detection.
		if (cookie != null && cookie.equalsIgnoreCase("false"))
		{
			session.setAttribute("XSLTEnabled", "false");
			return false;
		}
		
		canxslt = isXSLTCapable(request);
		// Caching here means later calls in this session never read the cookie again.
		session.setAttribute("XSLTEnabled", canxslt);
		
		return canxslt.equals("true");
	}
	
	private static String[] parseUserAgentString(String value)
	{
		ArrayList list = new ArrayList();
		// StringTokenizer skips empty tokens, so "a||b" yields two entries and "" yields none.
		StringTokenizer tok = new StringTokenizer(value, "|");
		while (tok.hasMoreTokens())
		{
			String s = tok.nextToken();
			list.add(s);
		}

		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}
	
	public static void init()
	{
		validBrowsers = parseUserAgentString(SystemConfig.getParameter("xsltCapableBrowsers", ""));
		invalidBrowsers = parseUserAgentString(SystemConfig.getParameter("xsltIncapableBrowsers", ""));
	}
	
	public static String isXSLTCapable(HttpServletRequest request)
	{
		HttpSession session = request.getSession();
		String canxslt = (String)session.getAttribute("XSLTCapable");
		if (canxslt != null)
		{
			if (canxslt.equals("true"))
				return "true";
			return "false";
		}

		String userAgentValue = request.getHeader("user-agent");
		// A request without a user-agent header matches no browser
		if (userAgentValue == null)
		{
			userAgentValue = "";
		}
		// The incapable list is checked first, so a user-agent matching entries in both lists is
		// judged false.
		for (int i = 0; i < invalidBrowsers.length; i++)
		{
			String s = invalidBrowsers[i];
			// This is a case-sensitive substring match anywhere in the header.
			if (userAgentValue.indexOf(s) > -1)
			{
				session.setAttribute("XSLTCapable", "false");
				return "false";
			}
		}
		
		for (int i = 0; i < validBrowsers.length; i++)
		{
			String s = validBrowsers[i];
			if (userAgentValue.indexOf(s) > -1)
			{
				session.setAttribute("XSLTCapable", "true");
				return "true";
			}
		}

		session.setAttribute("XSLTCapable", "false");
		return "false";
	}
}
