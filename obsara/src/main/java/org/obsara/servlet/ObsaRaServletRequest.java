/*
 * Adapts one servlet request and response pair to the framework's request type. It answers
 * parameter lookups with optional charset re-decoding and per-parameter decryption. It works out
 * the user's language from parameter, session and cookie, and drives page generation. Page
 * generation is guarded against recursion by a stack of page names in progress, and against
 * error-page loops by the generatingErrorPage flag. The current page, set through setCurrentPage,
 * fixes the language and decides which parameters are decrypted. The methods from getContentType
 * onward pass straight through to the wrapped HttpServletRequest.
 */
package org.obsara.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obsara.evaluator.MScriptException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.page.CommandDefinition;
import org.obsara.page.CurrentPage;
import org.obsara.page.Page;
import org.obsara.page.PageGenerationException;
import org.obsara.page.PageGenerator;
import org.obsara.page.ParmToEncrypt;
import org.obsara.page.UserAgentAnalyzer;
import org.obsara.resource.Resource;
import org.obsara.util.Base64;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class ObsaRaServletRequest extends ObsaRaRequest 
{   private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * Charset name taken from the "_enc" parameter and lower-cased; convert re-decodes parameter
     * values into it when conversionRequired is true.
     */
    private String _enc=null;
    /**
     * Overwritten in the constructor by setConvRequired, so the initial true never reaches a
     * parameter lookup.
     */
    private boolean conversionRequired=true;
    /**
     * Only stored and returned here; this class attaches no behaviour to the value.
     */
    private int allowCaching=0;
    private CurrentPage currpage=null;
    /**
     * Set once and never cleared in this class; while true, getEncrKey returns null, and a second
     * generateDefaultErrorPage writes plain text instead of generating a page.
     */
    private boolean generatingErrorPage=false;
    /**
     * Comma-separated list split into an array by setSourceAreaNames; null until that is called.
     */
    private String[] sourceAreaNames=null;
    private boolean ajaxRequest=false;
    
    public ObsaRaServletRequest(HttpServletRequest request,HttpServletResponse response)
    {   this.request=request;
        this.response=response;
        // Must run before any parameter is read, because convert and getParameterValues depend on
        // conversionRequired and _enc.
        setConvRequired();
        
        mmresponse=new ObsaRaServletResponse(response);
        // HttpServletRequest.getSession() creates a session when none exists, so every request
        // handled here ends up with one.
        mmsession=new ObsaRaHttpSesion(request.getSession());
        
        httpRequest=request;
        httpSession=request.getSession();
        servletResponse=response;
    }
    
    public HttpServletResponse getResponse()
    {   return response;
    }


    public void setAllowCaching(int value)
    {   allowCaching=value;
    }

    public boolean isAjaxRequest()
    {   return ajaxRequest;
    }

    public void setAjaxRequest(boolean value)
    {   ajaxRequest=value;
    }


    public int getAllowCaching()
    {   return allowCaching;
    }


    public boolean generatingErrorPage()
    {   return generatingErrorPage;
    }

    private void setGeneratingErrorPage()
    {   generatingErrorPage=true;
    }


    public void setSourceAreaNames(String names)
    {   sourceAreaNames=XString.split(names,',');
    }
    
    public String[] getSourceAreaNames()
    {   return sourceAreaNames;
    }

    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#getLanguage()
     */
    public String getLanguage()
    {   if(lang==null)
        {   lang=getPlainParameter("_lang",null);

            // A "ml" value is treated as if no language parameter had been sent, falling through
            // to session and cookie.
            if(lang!=null && lang.equals("ml"))
                lang=null;
        
            if(lang==null)
            {   lang=(String)getSession().getAttribute(CURRENT_LANGUAGE);
                if(lang==null)
                {   lang=getCookieValue(CURRENT_LANGUAGE);
                    if(lang==null)
                    {   lang="en";
                        // The fallback "en" is saved to both cookie and session; Cookie max age is
                        // in seconds, so 3600000 keeps it about 41.7 days (3600000 / 86400).
                        setCookieValue(CURRENT_LANGUAGE,lang,3600000);
                        getSession().setAttribute(CURRENT_LANGUAGE,lang);
                    }
                    else
                        getSession().setAttribute(CURRENT_LANGUAGE,lang);
                }
            }
            else
            {   getSession().setAttribute(CURRENT_LANGUAGE,lang);
                // An explicit _lang parameter overrides the stored values and is saved to both
                // session and cookie, so later requests without the parameter keep it.
                setCookieValue(CURRENT_LANGUAGE,lang,3600000);
            }
            
            // The variables LANG and ULANG are only published when the inherited pool already
            // exists; setLanguage uses getVPool() instead.
            if(vpool!=null)
            {   vpool.put("LANG",lang);
                vpool.put("ULANG",lang.toUpperCase());
            }
        }
        
        return lang;
    }
    
    public String getOriginPage(boolean withVariant)
    {   try
        {	Page cpage=getCurrentPage();
        	
            // Without a current page the name comes from the raw "_originpage" parameter, then the
            // "obsara.previous.page" session attribute, and otherwise "index"; a
            // PageGenerationException also yields "index".
            if(cpage==null)
            {   String opage=request.getParameter("_originpage");
                if(opage==null || opage.trim().length()==0)
                {   opage=(String)getSession().getAttribute("obsara.previous.page");
                    if(opage==null)
                        return "index";
                }
                cpage=new Page(this,opage);
            }

            return cpage.getPageName(withVariant);
        }
        catch (PageGenerationException ex)
        {   return "index";
        }
    }

    /**
     * The configuration scope is the origin page name including its variant.
     */
    public String getConfigurationScope()
    {   return getOriginPage();
    }
    
    public String getOriginPage()
    {   return getOriginPage(true);
    }
    

    /**
     * Called from setCurrentPage with the page's configured language; it updates session and
     * variable pool but, unlike getLanguage, not the cookie, and it ignores "ml".
     */
    private void setLanguage(String value)
    {   if(value!=null && value.equals("ml"))
            return;

        lang=value;

        getSession().setAttribute(CURRENT_LANGUAGE,lang);
        
        getVPool().put("LANG",lang);
        getVPool().put("ULANG",lang.toUpperCase());
    }

    private void setConvRequired()
    {   if(request.getParameter("_echoheaders")!=null)
        {   SystemContext.logger().echo("-----\nUser Name : "+request.getRemoteUser());
            Enumeration en=request.getHeaderNames();
            while(en.hasMoreElements())
            {   String hname=(String)en.nextElement();
                String hvalue=request.getHeader(hname);
                SystemContext.logger().echo(XString.fixed(hname,20)+" : "+hvalue);
            }
        }

        if(!SystemConfig.enableParameterConversion())
        {   conversionRequired=false;
            return;
        }

        _enc=request.getParameter("_enc");
        // With no or empty "_enc", or with conversion disabled in SystemConfig, values are
        // returned as the container decoded them.
        if(_enc==null || _enc.equals(""))
        {   conversionRequired=false;
            return;
        }

        _enc=_enc.toLowerCase();

        // _enc is lower-cased before this substring test, so the match is case-sensitive against
        // the configured server encoding; e.g. _enc "utf-8" against server encoding "utf-8" means
        // no conversion.
        conversionRequired=SystemConfig.serverEncoding().indexOf(_enc)==-1; // ako se zadani encoding razlikuje od server encoding-a
    }

    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#setCookieValue(java.lang.String, java.lang.String, int)
     */
    public void setCookieValue(String cookieName,String cookieValue,int maxAge)
    {   Cookie cookie=new Cookie(cookieName,cookieValue);
        // Max age is in seconds, and path "/" makes the cookie visible to every path on the host.
        cookie.setMaxAge(maxAge);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#getCookieValue(java.lang.String)
     */
    public String getCookieValue(String cookieName)
    {   Cookie[] cookies=request.getCookies();
        // getCookies may return null, which the loop condition guards; the first cookie with the
        // name wins, and an empty value is reported as null so callers treat it as absent.
        for(int i=0;cookies!=null && i<cookies.length;i++)
        {   if(cookies[i].getName().equals(cookieName))
            {   String value=cookies[i].getValue();
                if(value.length()==0)
                    value=null;
                return value;
            }
        }
        return null;
    }

    public HttpServletRequest getHttpServletRequest()
    {   return request;
    }


    /**
     * Names of pages currently being generated within this request; nested generatePage calls push
     * onto it, and a repeated name is treated as recursion.
     */
    private Stack callStack=new Stack();
    
    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#generatePage(java.lang.String)
     */
    public void generatePage(String pageName) throws PageGenerationException
    {   if(pageName.startsWith("!"))
        {   // encoded link: decode the query string and redirect with the merged parameters
            String queryString=pageName.substring(1);
            // The decoded bytes become a String with the platform default charset.
            queryString=new String(Base64.decode(queryString));
            int x=queryString.lastIndexOf(":");
            // Everything from the last ':' on is dropped, e.g. decoded "pg=a&x=1:tail" becomes
            // "pg=a&x=1".
            if(x>-1)
            queryString=queryString.substring(0,x);
            
            try
            {   String normalized=normalizeQueryString(queryString);
                
                // getRequestURL excludes the query string, so the redirect targets the same URL
                // with only the normalized parameters; an IOException is wrapped as
                // PageGenerationException.
                getResponse().sendRedirect(request.getRequestURL()+"?"+normalized);
                return;
            }
            catch (IOException ex)
            {   throw new PageGenerationException(ex);
            }
        }

        if(callStack.contains(pageName))
        {   // rekurzivno generisanje stranice
            try
            {   setNoCache();   
                // Any exception while writing this message, including from getCurrentPage, is
                // printed and swallowed, so the caller sees a normal return.
                getResponse().setContentType("text/plain; charset="+getCurrentPage().getEncoding());
                PrintWriter pw=getResponse().getWriter();
                
                String msg=new Resource("RECURSIVE_PAGE_CALL",new String[]{pageName},"obsara").format(getLanguage());
                pw.println(msg);
                // Pages whose name ends in "index" get an extra resource message appended after a
                // blank line.
                if(pageName.endsWith("index"))
                {   msg=new Resource("IS_LOGGED_IN_WARNING",null,"obsara").format(getLanguage());
                    pw.println("\n"+msg);
                }

                pw.flush();
                pw.close();
            }
            catch (Exception ex)
            {	ex.printStackTrace();
            }

            return;
        }

        // Popped in finally so the stack unwinds even when generation throws; otherwise later
        // calls in the same request would be reported as recursive.
        callStack.push(pageName);
        try
        {   PageGenerator pg=new PageGenerator();
            pg.generate(this,pageName);
        }
        finally 
        {   callStack.pop();
        }
    }
	
	/**
	 * Merges the decoded pairs with the live request parameters, excluding "pg". Live values are
	 * fetched through getParameter, so they are decrypted or converted, then URL-encoded as UTF-8,
	 * and they replace decoded pairs with the same encoded name. The output starts with "pg" from
	 * the decoded pairs, and the other keys follow in Properties enumeration order, not input
	 * order. Example: decoded "pg=a&x=1" with request parameters x=2 and y=3 gives "pg=a" followed
	 * by "&x=2" and "&y=3" in either order.
	 */
	private String normalizeQueryString(String queryString)
	{	Properties props=new Properties();
		StringParser parser=new StringParser(queryString,'&');
		while(parser.hasMore())
		{	String def=parser.nextItem();
			String name=XString.before(def,'=');
			String value=XString.after(def,'=');
			props.setProperty(name,value);
		}
		// Decoded pairs are stored as given, while request parameters are encoded here.
		Enumeration en=getHttpServletRequest().getParameterNames();
		while(en.hasMoreElements())
		{	String name=(String)en.nextElement();
			if(!name.equals("pg"))
			{	try
				{	props.setProperty(URLEncoder.encode(name,"UTF-8"),URLEncoder.encode(getParameter(name),"UTF-8"));
				}
				catch (UnsupportedEncodingException ex)
				{	throw new IllegalStateException(ex);
				}
			}
		}
		StringBuffer buf=new StringBuffer();
		buf.append("pg="+props.getProperty("pg"));
		en=props.keys();
		while(en.hasMoreElements())
		{	String name=(String)en.nextElement();
			if(!name.equals("pg"))
			{	String value=props.getProperty(name);
				buf.append("&"+name+"="+value);
			}
		}
		return buf.toString();		
	}

    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#generateDefaultErrorPage()
     */
    public void generateDefaultErrorPage() throws PageGenerationException
    {   if(generatingErrorPage)
        {   try
            {   setNoCache();   
                getResponse().setContentType("text/plain; charset="+getCurrentPage().getEncoding());
                PrintWriter pw=getResponse().getWriter();

                Utils.buildErrorFromMesageAdoms(this,pw);
                
                pw.flush();
                pw.close();
            }
            catch (Exception ex)
            {	ex.printStackTrace();
            }
            return;   
        }

        // The flag is set before generating, so if the error page itself fails into this method
        // again the plain-text branch is taken instead of looping.
        setGeneratingErrorPage();
        String pageName=SystemConfig.getParameter("page-of-error","/obsara/error/ErrorPage");
        try
        {   generatePage(pageName);
        }
        catch (Exception ex)
        {   throw new PageGenerationException("Unable to generate error page "+pageName);
        }
    }

    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#buildResponse(java.lang.String)
     */
    public void buildResponse(String name) throws ResponseBuildingException
    {   try
        {   generatePage(name);
        }
        catch (PageGenerationException ex)
        {   throw new ResponseBuildingException(ex);
        }
    }

    /**
     * page name for error specifically defined for the site
     */
    public void buildErrorResponse(String name) throws ResponseBuildingException
    {   if(name==null)
            name=SystemConfig.getParameter("page-of-error","/obsara/error/ErrorPage");
        // Setting the flag first disables parameter decryption and makes any nested default error
        // page fall back to plain text.
        setGeneratingErrorPage();
        buildResponse(name);
    }

    /**
     * marks that an error response is being built
     */
    public void buildingErrorResponse()
    {   setGeneratingErrorPage();
    }


    /**
     * resolves expressions that contain '@' symbols
     */
    public String resolve(String expression) throws MScriptException
    {   if(expression!=null && expression.length()>=4 && expression.indexOf('@')!=-1)
        {	MScriptResolver r=new MScriptResolver(expression,getSymbolResolver());
        	return r.resolve();
        }
        return expression;
    }
    
	/**
	 * Filled once per request on the first getEncrKey call made after a current page is set, and
	 * reused afterwards even if the current page changes.
	 */
	private ParmToEncrypt[] nodesToEncrypt=null;
    /**
     * Returns the per-parameter key part, or null when there is no current page, an error page is
     * being generated, the name is not listed, or the lookup throws; exceptions are printed.
     */
    private String getEncrKey(String parmName)
    {	if(currpage==null || generatingErrorPage)
    		return null;
    		
    	try
    	{	if(nodesToEncrypt==null)
    		{	CommandDefinition cdef=currpage.getCurrentCommandDefinition();
    			if(cdef!=null)
    				nodesToEncrypt=cdef.getNodesToEncrypt(this);
    			else
    				nodesToEncrypt=new ParmToEncrypt[0];
    		}

    		for(int i=0;i<nodesToEncrypt.length;i++)
    		{	if(parmName.equals(nodesToEncrypt[i].name))
    				return nodesToEncrypt[i].enckey;
    		}
    	}
    	catch(Exception e)
    	{	e.printStackTrace();
    	}
    	return null;
    }
	
	/**
	 * Skips decryption entirely; only the optional charset conversion is applied.
	 */
	public String getPlainParameter(String parmName)
	{   return convert(request.getParameter(parmName));
	}

    /**
     * Null gives the default; "" gives the default only when it is non-null and stays ""
     * otherwise; any other value is trimmed, so "   " becomes "" rather than the default.
     */
    public String getPlainParameter(String parmName,String defValue)
    {	String result=getPlainParameter(parmName);
    	if(result==null)
    		result=defValue;
    	else
    	if(result.length()==0)
    	{	if(defValue!=null)
    			result=defValue;
    	}
    	else
    		result=result.trim();

    	return result;
    }
	
	
    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#getParameter(java.lang.String)
     */
    public String getParameter(String parmName)
    {   String key=getEncrKey(parmName);
        if(key!=null)
    	{	try
	    	{	key+=SystemConfig.requestParametersEncryptionKey();
				return SystemContext.encryptor().decrypt(request.getParameter(parmName),key);
	    	}
	    	catch(Exception e)
	    	{	return "DECRYPT_ERROR!";
	    	}
    	}
        return convert(request.getParameter(parmName));
    }

    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#getParameter(java.lang.String)
     */
    public String getParameter(String parmName,String defValue)
    {	String result=getParameter(parmName);
    	if(result==null)
    		result=defValue;
    	else
    	if(result.length()==0)
    	{	if(defValue!=null)
    			result=defValue;
    	}
    	else
    		result=result.trim();

    	return result;
    }
    
    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#getParameterValues(java.lang.String)
     */
    public String[] getParameterValues(String parmName)
    {   String[] values=request.getParameterValues(parmName);
        if(values==null)
            return null;
        String[] ra=new String[values.length];

        if(!conversionRequired)
            return values;

        for(int i=0;i<values.length;i++)
            ra[i]=convert(values[i]);

        return ra;
    }


    /**
     * Undoes a wrong decoding: the value is turned back into bytes with the server encoding and
     * re-read as _enc. For example, with server encoding ISO-8859-1 and _enc utf-8, the two bytes
     * of a UTF-8 "é" arrive as two characters and come out as one "é". An unsupported name returns
     * the value unchanged.
     */
    private String convert(String value)
    {   if(!conversionRequired || value==null || value.length()==0)
            return value;

        try
        {   return new String(value.getBytes(SystemConfig.serverEncoding()),_enc);
        }
        catch (UnsupportedEncodingException usee)
        {   return value;
        }
    }

    /**
     * Names are matched case-sensitively; any other name falls back to getParameter(info, ""), so
     * request parameters, decrypted and trimmed, answer it with "" when absent.
     */
    public String getRequestInfo(String info)
    {   if(info.equals("ApplicationPath"))
            return getApplicationPath();
        else
        if(info.equals("SessionId"))
            return getSession().getId();
        else
        if(info.equals("RemoteAddr"))
            return request.getRemoteAddr();
        else
        if(info.equals("RemoteHost"))
            return request.getRemoteHost();
        else
        if(info.equals("RemoteUser"))
            return request.getRemoteUser();
        else
        if(info.equals("RequestURI"))
            return request.getRequestURI();
	else
	if(info.equals("BrowserIsXSLTCapable"))
	    return UserAgentAnalyzer.isXSLTCapable(request);
	else
	if(info.equals("XSLTInBrowser"))
	    return UserAgentAnalyzer.isXSLTEnabled(request)+"";
        else
        if(info.equals("ServletPath"))
            return request.getServletPath();
        else
        if(info.equals("AuthType"))
            return request.getAuthType();
        else
        if(info.equals("CharacterEncoding"))
            return request.getCharacterEncoding();
        else
        if(info.equals("ContentType"))
            return request.getContentType();
        else
        if(info.equals("ContextPath"))
            return request.getContextPath();
        else
        if(info.equals("Method"))
            return request.getMethod();
        else
        if(info.equals("PathInfo"))
            return request.getPathInfo();
        else
        if(info.equals("PathTranslated"))
            return request.getPathTranslated();
        else
        if(info.equals("Protocol"))
            return request.getProtocol();
        else
        if(info.equals("QueryString"))
            return request.getQueryString();
        else
        if(info.equals("RequestedSessionId"))
            return request.getRequestedSessionId();
        else
        if(info.equals("Scheme"))
            return request.getScheme();
        else
        if(info.equals("UserAgent"))
            return request.getHeader("user-agent");
        else
        if(info.equals("Referer"))
            return request.getHeader("referer");
        else
        if(info.equals("LanguageCode"))
            return getLanguage();
        else
        if(info.equals("applicationLanguage"))
            return SystemConfig.applicationLanguage();
        else
        if(info.equals("SessionCount"))
        {   Integer cnt=(Integer)SystemContext.servletContext().getAttribute("org.obsara.session.count");
            // A missing "org.obsara.session.count" context attribute is reported as "1".
            return cnt==null?"1":cnt.toString();
        }
        else
            return getParameter(info,"");
    }

    /* (non-Javadoc)
     * @see org.obsara.servlet.ObsaRaRequest#getApplicationPath()
     */
    public String getApplicationPath()
    {   String requestURI=getRequestURI();
        String requestURL=getRequestURL().toString();
        int x=requestURL.indexOf(requestURI);
        if(x==-1)
            x=requestURL.indexOf("/",requestURL.indexOf("/")+1);
        return requestURL.substring(0,x)+request.getContextPath();
    }


    /**
     * A non-null page also switches the language to the page's configured language; null clears
     * the page and leaves the language as it is.
     */
    public void setCurrentPage(CurrentPage value) throws PageGenerationException
    {   currpage=value;
	if(value!=null)
		setLanguage(currpage.getPageInfo().getPageConfig().getLanguage());
    }

    public CurrentPage getCurrentPage()
    {   return currpage;
    }

	public void setNoCache()
	{	String userAgent=getHeader("user-agent");
		if(userAgent!=null && userAgent.toUpperCase().indexOf("FIREFOX")>-1)
            response.setHeader("Cache-Control","no-store");
        else
            response.setHeader("Cache-Control","no-cache");
        
        response.setHeader("Pragma","no-cache");
        response.setDateHeader ("Expires", -1);
	}
	
	/**
	 * From here on every method delegates to the wrapped request, so values such as
	 * getParameterNames and getParameterMap are raw, with no conversion or decryption.
	 */
	public String getContentType() {
		return request.getContentType();
	}

	public boolean isSecure() {
		return request.isSecure();
	}

	public String getServerName() {
		return request.getServerName();
	}

	public int getServerPort() {
		return request.getServerPort();
	}

	public Locale getLocale() {
		return request.getLocale();
	}

	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	public BufferedReader getReader() throws IOException {
		return request.getReader();
	}

	public String getScheme() {
		return request.getScheme();
	}

	public boolean isRequestedSessionIdFromCookie() {
		return request.isRequestedSessionIdFromCookie();
	}

	/**
	 * Per the servlet API, this creates a session when none exists; getSession(false) does not.
	 */
	public HttpSession getSession() {
		return request.getSession();
	}

	public HttpSession getSession(boolean create) {
		return request.getSession(create);
	}

	public Enumeration getParameterNames() {
		return request.getParameterNames();
	}

	public Enumeration getLocales() {
		return request.getLocales();
	}

	public String getRemoteHost() {
		return request.getRemoteHost();
	}

	public int getContentLength() {
		return request.getContentLength();
	}

	public ServletInputStream getInputStream() throws IOException {
		return request.getInputStream();
	}

	public String getPathTranslated() {
		return request.getPathTranslated();
	}

	public String getServletPath() {
		return request.getServletPath();
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return request.getRequestDispatcher(path);
	}

	public void removeAttribute(String name) {
		request.removeAttribute(name);
	}

	public int getIntHeader(String name) {
		return request.getIntHeader(name);
	}

	public Enumeration getHeaderNames() {
		return request.getHeaderNames();
	}

	public String getCharacterEncoding() {
		return request.getCharacterEncoding();
	}

	public String getPathInfo() {
		return request.getPathInfo();
	}

	public Cookie[] getCookies() {
		return request.getCookies();
	}

	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	public String getQueryString() {
		return request.getQueryString();
	}

	public String getAuthType() {
		return request.getAuthType();
	}

	public boolean isUserInRole(String role) {
		return request.isUserInRole(role);
	}

	public String getMethod() {
		return request.getMethod();
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}

	public String getRequestURI() {
		return request.getRequestURI();
	}

	public void setAttribute(String name, Object value) {
		request.setAttribute(name,value);
	}

	/**
	 * Delegates to the URL-spelled variant, so both spellings give the same answer.
	 */
	public boolean isRequestedSessionIdFromUrl() {
		return request.isRequestedSessionIdFromURL();
	}

	public boolean isRequestedSessionIdFromURL() {
		return request.isRequestedSessionIdFromURL();
	}

	public Principal getUserPrincipal() {
		return request.getUserPrincipal();
	}

	public Enumeration getAttributeNames() {
		return request.getAttributeNames();
	}

	public String getRequestedSessionId() {
		return request.getRequestedSessionId();
	}

	public long getDateHeader(String name) {
		return request.getDateHeader(name);
	}

	public String getProtocol() {
		return request.getProtocol();
	}

	public String getRemoteUser() {
		return request.getRemoteUser();
	}

	public boolean isRequestedSessionIdValid() {
		return request.isRequestedSessionIdValid();
	}

	public String getContextPath() {
		return request.getContextPath();
	}

	public Enumeration getHeaders(String name) {
		return request.getHeaders(name);
	}

	public void setCharacterEncoding(String encoding)
			throws UnsupportedEncodingException {
		request.setCharacterEncoding(encoding);
	}

	@SuppressWarnings("unchecked")
	public Map getParameterMap() {
		return request.getParameterMap();
	}

	public StringBuffer getRequestURL() {
		return request.getRequestURL();
	}

	public String getLocalAddr() {
		return request.getLocalAddr();
	}

	public String getLocalName() {
		return request.getLocalName();
	}

	public int getLocalPort() {
		return request.getLocalPort();
	}

	public int getRemotePort() {
		return request.getRemotePort();
	}

}
