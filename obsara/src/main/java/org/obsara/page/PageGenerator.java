/*
 * Builds the response for a requested page. The public generate checks that the page exists, is an
 * XSL page, has a configuration, is not refused as protected, and passes command and access
 * checks. It then runs phase '1' page process templates, builds one ADOM per page data request
 * (the names request, vpool, var, servertime and variants are built here), runs phase '2'
 * templates, and formats every ADOM into one XML document under a single root. The private
 * generate either transforms that XML on the server with the page's cached XSL (to HTML, an XML
 * fragment, or a DOM kept in domResult), or sends it raw with a stylesheet instruction for the
 * browser. generateDom sets the domRequested and executePageTemplateCalls fields before calling
 * generate; these fields stay set on the instance afterwards.
 */
package org.obsara.page;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMException;
import org.obsara.adom.ADOMManager;
import org.obsara.adom.ADOMNode;
import org.obsara.cache.VariablePool;
import org.obsara.cache.XslTransformer;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.datasrc.ADOMBuilder;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.DataSourceManager;
import org.obsara.datasrc.DataSrcUtils;
import org.obsara.datasrc.RefreshDataSource;
import org.obsara.debug.VariableDebugger;
import org.obsara.evaluator.Conventions;
import org.obsara.exception.ExceptionUtils;
import org.obsara.log.ConsoleLogger;
import org.obsara.log.Logger;
import org.obsara.process.ProcessManager;
import org.obsara.resource.Resource;
import org.obsara.resource.ResourceException;
import org.obsara.resource.ResourceManager;
import org.obsara.security.AccessControlDefinition;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;
import org.obsara.util.MiscUtils;
import org.obsara.util.StringParser;
import org.obsara.util.XString;
import org.w3c.dom.Node;

/**
 * Generates web page<br>
 */

public class PageGenerator {

    /**
     * The two halves of an xml-stylesheet processing instruction; getXSLHref puts the stylesheet
     * URI between them.
     */
    private final static String XSLT_PI_HEADER_1 = "<?xml-stylesheet type=\"text/xsl\" href=\"";
    private final static String XSLT_PI_HEADER_2 = "\"?>";

    /**
     * When false, generate skips both the phase '1' and phase '2' process template calls; only
     * generateDom changes it.
     */
    private boolean executePageTemplateCalls = true;
    /**
     * Set by generateDom. It makes generate keep a DOM instead of writing the response, return
     * without an error page when the page is missing, bypass the protected-page check, and throw
     * on ADOM and access failures.
     */
    private boolean domRequested = false;
    private boolean permissionToOpen = false;
    /**
     * Filled only on the DOM branch of the private generate; generateDom returns it, so it stays
     * at its previous value when generation stops early.
     */
    private Node domResult = null;

    /**
     * Returns "?" plus the page file's modification time in milliseconds, e.g. 12345 gives
     * "?12345", so the stylesheet URL differs whenever the file changes.
     */
    private String getLMDate(CurrentPage currpage) throws PageGenerationException {
	return "?" + currpage.getPageInfo().getPageFile().lastModified();
    }

    /**
     * Every "/" in the page name becomes "_" and the first character is dropped, so "/shop/list"
     * is written to WEB-INF/MM-INF/pageXml/shop_list.xml. IOExceptions are only printed, so page
     * generation goes on.
     */
    private void writeXmlData(ObsaRaServletRequest request, String pageName, String xml, String charset) {
	try {
	    pageName = XString.replace(pageName, "/", "_");
	    File f = request.getRealFile("WEB-INF/MM-INF/pageXml/" + pageName.substring(1) + ".xml");
	    // Creates the missing directories before the stream is opened.
	    f.getParentFile().mkdirs();

	    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f), charset);
	    osw.write(xml);
	    osw.close();
	}
	catch(IOException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Enabled when the config parameter is "true" and a _wxml request parameter is present, or
     * when the JVM system property alone is "true".
     */
    private boolean xmlDataWritingEnabled(ObsaRaRequest request) {
	if(SystemConfig.getParameter("enable.xmldata.writing", "false").equals("true")
		&& request.getParameter("_wxml", null) != null)
	    return true;
	if(System.getProperty("enable.xmldata.writing", "false").equals("true"))
	    return true;
	return false;
    }

    private void generate(ObsaRaServletRequest request, CurrentPage currpage, String xml) throws PageGenerationException {
	String xmlHeader = "";
	HttpServletResponse response = request.getResponse();
	try {
	    // A _rand value ending in "_" (e.g. "123_") or _sendhtml=true in any case forces
	    // server-side HTML.
	    boolean sendhtml = (request.getPlainParameter("_rand", "").endsWith("_") || request.getPlainParameter("_sendhtml", "false").equalsIgnoreCase("true"));
	    boolean sendxml = (request.getParameter("_sendxml", "false").equalsIgnoreCase("true"));
	    boolean userAgentXSLTEnabled = isUserAgentXSLTEnabled(request.getHttpServletRequest());
	    String charset = currpage.getEncoding();
	    xmlHeader = "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>";

	    //writing XML data for debugging
	    if(xmlDataWritingEnabled(request))
		writeXmlData(request, currpage.getPageName(), xmlHeader + xml, charset);

	    // The server transforms when any of these flags is set or the browser cannot apply XSLT;
	    // otherwise the raw XML goes to the browser.
	    if (sendxml || sendhtml || domRequested || !userAgentXSLTEnabled) {
		if (!domRequested) {
		    if (sendxml) {
			response.setContentType("text/xml; charset=" + charset);
		    }
		    else {
			response.setContentType("text/html; charset=" + charset);
		    }

		    PrintWriter pw = response.getWriter();
		    // Transformers are cached per page file by the system transformer cache.
		    XslTransformer transformer = SystemContext.getXSLTransformerCache().getTransformer(currpage.getPageInfo().getPageFile());

		    if(sendxml) {
			// Here the XML is transformed without its header and only the output from the first
			// "<table " onward is kept, wrapped in CDATA. If there is no "<table ", substring(-1)
			// throws and the outer catch turns this into a PageGenerationException.
			String s = transformer.transform(xml);
			int pos = s.indexOf("<table ");
			s = s.substring(pos);
			pw.write("<root><![CDATA[" + s + "]]></root>");
		    }
		    else {
			String html = transformer.transform(xmlHeader + xml);
			// The variable table is inserted when debug.vars is "true", unless the request sets
			// _debug=false.
			if(SystemConfig.getParameter("debug.vars", "false").equals("true")
				&& !request.getParameter("_debug", "").equals("false"))
			    html = VariableDebugger.insertVariableTable(request, html);

			pw.write(html);
		    }

		    pw.flush();
		    pw.close();
		}
		else {
		    XslTransformer transformer = SystemContext.getXSLTransformerCache().getTransformer(currpage.getPageInfo().getPageFile());
		    // The DOM branch writes nothing to the response; generateDom reads domResult.
		    domResult = transformer.transformToDom(xmlHeader + xml);
		}
	    }
	    else { // return XML to user agent
		response.setContentType("text/xml; charset=" + charset);
		try {
		    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), charset));
		    // Written in order: XML declaration, a stylesheet instruction pointing at the page's
		    // own URL plus "?lastModified", then the data. Write errors in this block are
		    // swallowed.
		    bw.write(xmlHeader + getXSLHref(currpage.getHostRelativeURL() + getLMDate(currpage)) + xml);
		    bw.flush();
		    bw.close();
		}
		catch (Exception e) {
		}
	    }
	}
	catch (Exception ex) {
	    // Any other failure is logged and rethrown wrapped, so callers see only
	    // PageGenerationException.
	    SystemContext.logger().printex(null, ex);
	    throw new PageGenerationException(ex);
	}
    }

    /**
     * Sets the permission to open flag</br>
     * When set true, the page is allowed to open even if it is defined as protected in its page configuration
     *
     * @param value The value to set</br>
     */
    public void setPermissionToOpen(boolean value) {
	permissionToOpen = value;
    }

    /**
     * Returns null if generation stops before the DOM transform, e.g. when the page is not found
     * or a template call returns false.
     */
    public Node generateDom(ObsaRaServletRequest request, String page, boolean executePageTemplateCalls) throws PageGenerationException {
	domRequested = true;
	request.setAjaxRequest(true);
	this.executePageTemplateCalls = executePageTemplateCalls;
	generate(request, page);
	return domResult;
    }

    /**
     * Drops every pg= item and keeps the rest in order: "pg=a&x=1&y=2" gives "?x=1&y=2", while
     * "pg=a" or an empty string gives "".
     */
    private String getRedirParams(String queryString) {
	if(queryString == null || queryString.length() == 0)
	    return "";

	StringBuffer buf = new StringBuffer(queryString.length());
	StringParser parser = new StringParser(queryString, '&');
	while(parser.hasMore()) {
	    String param = parser.nextItem();
	    if(!param.startsWith("pg=")) {
		if(buf.length() > 0)
		    buf.append("&");
		buf.append(param);
	    }
	}
	return buf.length() > 0 ? "?" + buf.toString() : "";
    }

    public void generate(ObsaRaServletRequest request, String page) throws PageGenerationException {
	HttpServletResponse response = request.getResponse();
	CurrentPage currpage = new CurrentPage(request, page);
	// A missing page produces an error page only for normal requests; DOM requests just return,
	// leaving domResult unchanged.
	if(currpage.getPageInfo() == null) {
	    if(!domRequested) {
		request.createMessage("obsara.PageGenerator", "PAGE_NOT_FOUND", new String[] {page} , null);
		request.generateDefaultErrorPage();
	    }
	    return;
	}

	// The page name is stored in the session before any of the checks below, so refused pages are
	// recorded too.
	request.getSession().setAttribute("obsara.previous.page", currpage.getPageName());

	// The debug level comes from _pgdebug, defaulting to 0.
	Logger log = new ConsoleLogger("PageGenerator", request.getParameterAsInt("_pgdebug", 0));
	if(log.LEVEL1) {
	    log.print("\n\nIn _generate. page=" + page);
	    log.print("Requested File=" + currpage.getPageInfo().getPageFile().getAbsolutePath());
	    log.print("Context Relative URL=" + currpage.getContextRelativeURL());
	}

	// .html pages are not generated; the client is redirected to the page's URL with the original
	// query parameters except pg.
	if(currpage.getPageInfo().isHtml()) {
	    if(log.LEVEL1)
		log.print("Page extension is .html; redirecting it. [page:" + currpage.getContextRelativeURL() + "]");
	    try {
		response.sendRedirect(currpage.getHostRelativeURL() + getRedirParams(request.getQueryString()));
		return;
	    }
	    catch(IOException ioe) {
		throw new PageGenerationException(ioe);
	    }
	}

	if(!currpage.getPageInfo().isXsl()) {
	    request.createMessage("obsara.PageGenerator", "PAGE_NOT_FOUND", new String[] {page} , null);
	    request.generateDefaultErrorPage();
	    return;
	}

	PageConfig pageConfig = currpage.getPageInfo().getPageConfig();

	if(pageConfig == null) {
	    request.createMessage("obsara.PageGenerator", "PAGE_CONFIGURATION_NOT_AVAILABLE", new String[] {page} , null);
	    request.generateDefaultErrorPage();
	    return;
	}

	// Protected pages are reported as not found unless this is a DOM request or
	// setPermissionToOpen(true) was called.
	if(pageConfig.isProtectedPage() && !domRequested && !permissionToOpen) {
	    request.createMessage("obsara.PageGenerator", "PAGE_NOT_FOUND", new String[] {page} , null);
	    request.generateDefaultErrorPage();
	    return;
	}

	request.setCurrentPage(currpage);

	// Access is not checked while an error page is being generated; a false result ends generation
	// without writing anything here.
	if(!request.generatingErrorPage() && !validateAccess(request, currpage, pageConfig))
	    return;

	RefreshDataSource.refresh(request);

	// Records data source names already produced by page data requests, so a forced data source
	// with the same name is not added again.
	Properties alreadyIncluded = new Properties();

	// HANDLE CACHING
	handleCaching(request, pageConfig);

	PageXMLData xmldata = new PageXMLData();

	// PUT PAGE INFO IN XML DATA
	if (SystemConfig.generatePageInfo()) {
	    xmldata.append(PageUtils.getPageInfoXml(request));
	}

	// -1 means not requested. The vpool and var ADOMs are built only after the phase '2' templates
	// and all other ADOMs, so their snapshots include variables set in between.
	int vpoolPDRIndex = -1;
	int varPDRIndex = -1;

	currpage.flushNextPage();
	if(executePageTemplateCalls) {
	    // A false result from the templates stops generation at once.
	    if (!ProcessManager.executePageProcessTemplates(currpage, request, '1', domRequested))
		return;
	}

	ArrayList cas = new ArrayList();
	PageDataRequest[] pdrlist = new PageDataRequest[0];

	if(pageConfig.getDataRequests() != null) {
	    try {
		pdrlist = pageConfig.getDataRequests().getRequests(request);
	    } catch(Exception e) {
		throw new  PageGenerationException(e);
	    }
	}

	// CREATE ALL ADOMS FIRST
	for(int i = 0; i < pdrlist.length; i++) {
	    PageDataRequest pdr = pdrlist[i];
	    String dsname;
	    DataSourceConfig dsconfig = null;

	    try {
		dsname = pdr.getDataSourceName(request);
		// THIS_DSNAME is visible in the variable pool only while this data request's ADOM is
		// built, and is removed after.
		request.getVPool().put("THIS_DSNAME", dsname);
	    } catch(ConfigParameterException e) {
		throw new  PageGenerationException("ERROR_IN_DSNAME_OF_DATA_REQUEST", new String[] {pdr.getName()}, e);
	    }

	    try {
		dsconfig = DataSourceManager.getDataSourceConfig(request, dsname);
	    } catch(ConfigurationException e) {
		throw new PageGenerationException(e);
	    }

	    // Without a data source config, the data source name itself is the ADOM name, which is how
	    // the reserved names below are reached.
	    String adomName = dsconfig == null ? dsname : DataSrcUtils.getAdomName(pdr, dsconfig, request.getLanguage());
	    if(log.LEVEL1)
		log.print("ADOM Name: " + adomName);

	    ADOM adom = null;
	    if(adomName.equals("request")) {
		adom = makeRequestADOM(request);
		if(log.LEVEL1)
		    log.print("request datasource created");
	    }
	    else if(adomName.equals("vpool")) {
		// No ADOM is built here, so the candidate added below has a null ADOM and is looked up by
		// name in the formatting loop.
		vpoolPDRIndex = i;
	    }
	    else if(adomName.equals("var")) {
		varPDRIndex = i;
	    }
	    else if(adomName.equals("servertime")) {
		adom = makeDateADOM(request);
		if(log.LEVEL1)
		    log.print("servertime datasource created");
	    }
	    else if(adomName.equals("variants")) {
		adom = makePageVariantsADOM(request, currpage.getPageInfo());
		if(log.LEVEL1)
		    log.print("'variants' datasource created");
	    }
	    else {
		try {
		    ADOMBuilder builder = new ADOMBuilder(request, dsconfig, log);
		    if(pdr != null) {
			builder.setPageDataRequest(pdr);
			builder.setAdomName(adomName);
		    }
		    builder.setCallParameters(pdr.getParams());
		    adom = builder.build();
		}
		catch(ADOMException ae) {
		    // DOM requests fail at once. If the exception names a redirect page, the current name
		    // is pushed and that page is generated recursively in place of this one; otherwise an
		    // error page gets the stack trace with resource definitions resolved.
		    if(domRequested)
			throw new PageGenerationException(ae);
		    if(ae.getRedirectedPage() != null) {
			currpage.pushSelfName();
			currpage.flushNextPage();
			generate(request, ae.getRedirectedPage());
			return;
		    }
		    else {
			String stackTrace = ExceptionUtils.getStackTrace(ae);
			try {
			    stackTrace = ResourceManager.replaceResDefinitions(stackTrace, SystemConfig.applicationLanguage());
			}
			catch(ResourceException re) {
			    re.printStackTrace();
			}
			String[] arguments = {page, dsname, DataSrcUtils.getScopeText(dsconfig.getScope()), adomName, dsconfig.getClassName(), stackTrace};
			String details = "" + new Resource("ADOM_GENERATION_ERROR_DETAILS", arguments, "obsara");
			request.createMessage("obsara.PageGenerator", "ADOM_GENERATION_ERROR", null, details);
			request.generateDefaultErrorPage();
			return;
		    }
		}
	    }

	    request.getVPool().remove("THIS_DSNAME");
	    // Every data request adds a candidate, reserved names included, so formatting follows the
	    // order of the data requests.
	    cas.add(new FormatCandidate(adomName, adom, pdr, request.getLanguage()));
	    alreadyIncluded.setProperty(dsname, "true");
	}

	if(executePageTemplateCalls) {
	    // Phase '2' templates run after all ADOMs exist and before any is formatted.
	    if (!ProcessManager.executePageProcessTemplates(currpage, request, '2', domRequested))
		return;
	}

	for(int i = 0; i < cas.size(); i++) {
	    FormatCandidate fc = (FormatCandidate)cas.get(i);

	    ADOM adom = fc.adom;
	    // A null ADOM is looked up by name in request, session and then application scope; if none
	    // is found, nothing is appended.
	    if(adom == null)
		adom = findADOM(request, fc.adomName);

	    if (adom != null) {
		ADOMFormatter af = new ADOMFormatter(adom, request, fc.pdr);
		xmldata.append(af.format());
	    }
	}

	if(vpoolPDRIndex > -1) {
	    ADOM adom = makeVPoolADOM(request);
	    ADOMFormatter af = new ADOMFormatter(adom, request, pdrlist[vpoolPDRIndex]);
	    xmldata.append(af.format());
	}

	if(varPDRIndex > -1) {
	    // add page and session variables
	    ADOM adom = makeVarADOM(request);
	    ADOMFormatter af = new ADOMFormatter(adom, request, pdrlist[varPDRIndex]);
	    xmldata.append(af.format());
	}

	Hashtable forcedDSs = request.getForcedDatasources();
	if(forcedDSs != null) {
	    // add forced datasources
	    Enumeration en = forcedDSs.keys();
	    while(en.hasMoreElements()) {
		String s = (String)en.nextElement();
		// Keys are "dsname=bundle", e.g. "prices=shop" gives data source "prices" formatted with
		// resource bundle "shop".
		String dsname = XString.before(s, '=', "");
		if(alreadyIncluded.getProperty(dsname) == null) {
		    String resBundleName = XString.after(s, '=', "");
		    ADOM adom = (ADOM)forcedDSs.get(s);
		    ADOMFormatter af = new ADOMFormatter(adom, request, dsname, resBundleName);
		    xmldata.append(af.format());
		}
	    }
	}

	// Stops without output if something has already responded during the steps above.
	if(request.getResponded())
	    return;

	// All formatted ADOMs are wrapped in one root element.
	StringBuffer xbuf = new StringBuffer(1000);
	xbuf.append("<root>");
	xbuf.append(xmldata.getXmlWithoutRootTag());
	xbuf.append("</root>");
	generate(request, currpage, xbuf.toString());
    }

    /**
     * Returns the first hit in request, session, application order, or null.
     */
    private ADOM findADOM(ObsaRaRequest request, String adomName) {
	ADOM adom = request.getRequestADOM(adomName);
	if(adom == null) {
	    adom = request.getSessionADOM(adomName);
	    if(adom == null)
		adom = request.getApplicationADOM(adomName);
	}
	return adom;
    }

    private boolean validateAccess(ObsaRaServletRequest request, CurrentPage currpage, PageConfig pageConfig) throws PageGenerationException {
	// ADJUST SESSION AND PAGE VARIABLE POOL
	request.adjustVarsToPage(currpage.getPageName());

	String method = request.getMethod().toUpperCase();
	// Command checks run for pages with a POST command definition, or for GET requests to pages
	// with any command definitions.
	if(currpage.hasPostCommandDefinition() || (currpage.hasCommandDefinitions() && method.equals("GET"))) {
	    try {
		String cmd = currpage.getCommandName();
		CommandDefinition cdef = null;
		// Without a command name, a "*" definition must exist; a named command must have its own
		// definition.
		if(cmd == null) {
		    cdef = currpage.getCommandDefinition("*");
		    if(cdef == null)
			throw new PageGenerationException("COMMAND_DEFINITION_PARAMETER_MISSING");
		}
		else {
		    cdef = currpage.getCommandDefinition(cmd);
		    if(cdef == null)
			throw new PageGenerationException("NO_SUCH_COMMAND_DEFINITION", new String[] {cmd}, null);
		}

		// The allowed method defaults to GET. Only GET against POST and POST against GET are
		// rejected, so any other value accepts both.
		String m = cdef.method.resolve(request).stringValue("GET");
		if((method.equals("GET") && m.equals("POST")) || (method.equals("POST") && m.equals("GET")))
		    throw new PageGenerationException("INVALID_METHOD", new String[] {method}, null);

		cdef.checkRequestParameters(request);
	    }
	    catch(ConfigParameterException ex) {
		throw new PageGenerationException(ex);
	    }
	}

	AccessControlDefinition acd = null;
	try {
	    acd = pageConfig.getAccessControlDefinition(request);
	} catch (ConfigParameterException e) {
	    throw new PageGenerationException(e);
	}

	// No access control definition means the page is open.
	if(acd != null) {
	    try {
		// DOM requests throw when refused. Page requests pass currpage to the check and return its
		// result.
		if(domRequested) {
		    if(!org.obsara.security.SecurityManager.checkAccessAuthority(request, acd))
			throw new PageGenerationException("PAGE_PROCESS_ERROR_WHEN_DOM_REQUESTED");
		    else
			return true;
		}
		else {
		    if(org.obsara.security.SecurityManager.checkAccessAuthority(request, acd, currpage)) {
			return true;
		    }
		    else
			return false;
		}
	    }
	    catch(Exception ex) {
		throw new PageGenerationException(ex);
	    }
	}
	else {
	    // IT IS NOT A PROTECTED PAGE
	    return true;
	}
    }

    /**
     * getAllowCaching -1 forces no-cache and 1 allows caching. Any other value defers to the page
     * configuration, then to _nocache=true in any case.
     */
    private void handleCaching(ObsaRaServletRequest request, PageConfig pageConfig) throws PageGenerationException {
	try {
	    boolean nocache = false;
	    if(request.getAllowCaching() == -1)
		nocache = true;
	    else {
		if(request.getAllowCaching() == 1)
		    nocache = false;
		else {
		    nocache = pageConfig.getAvoidCaching(request);
		    if(!nocache)
			nocache = request.getPlainParameter("_nocache", "false").equalsIgnoreCase("true");
		}
	    }
	    if(nocache)
		request.setNoCache();
	} catch (ConfigParameterException e) {
	    throw new  PageGenerationException(e);
	}
    }

    /**
     * Holds all request parameters plus servlet request properties, session data and languages as
     * named nodes of the "request" ADOM.
     */
    private ADOM makeRequestADOM(ObsaRaServletRequest request) {

	ADOM adom = request.newRequestADOM("request");
	dumpRequestToADOM(request, adom);
	ADOMNode rootNode = adom;
	rootNode.setNodeValue("ApplicationPath", request.getApplicationPath());
	rootNode.setNodeValue("AuthType", request.getAuthType());
	rootNode.setNodeValue("CharacterEncoding", request.getCharacterEncoding());
	rootNode.setNodeValue("ContentType", request.getContentType());
	rootNode.setNodeValue("ContextPath", request.getContextPath());
	rootNode.setNodeValue("Method", request.getMethod());
	rootNode.setNodeValue("PathInfo", request.getPathInfo());
	rootNode.setNodeValue("PathTranslated", request.getPathTranslated());
	rootNode.setNodeValue("Protocol", request.getProtocol());
	rootNode.setNodeValue("QueryString", request.getQueryString());
	rootNode.setNodeValue("RemoteAddr", request.getRemoteAddr());
	rootNode.setNodeValue("RemoteHost", request.getRemoteHost());
	rootNode.setNodeValue("RemoteUser", request.getRemoteUser());
	rootNode.setNodeValue("RequestURI", request.getRequestURI());
	rootNode.setNodeValue("RequestedSessionId", request.getRequestedSessionId());
	rootNode.setNodeValue("Scheme", request.getScheme());
	rootNode.setNodeValue("ServletPath", request.getServletPath());
	rootNode.setNodeValue("UserAgent", request.getHeader("user-agent"));
	rootNode.setNodeValue("Referer", request.getHeader("referer"));
	rootNode.setNodeValue("BrowserIsXSLTCapable", UserAgentAnalyzer.isXSLTCapable(request.getHttpServletRequest()));
	rootNode.setNodeValue("XSLTInBrowser", "" + UserAgentAnalyzer.isXSLTEnabled(request.getHttpServletRequest()));
	rootNode.setNodeValue("SessionId", request.getSession().getId());

	rootNode.setNodeValue("LanguageCode", request.getLanguage());
	rootNode.setNodeValue("applicationLanguage", SystemConfig.applicationLanguage());
	rootNode.setNodeValue("RefreshId", getRefreshId(request));

	// The servlet context attribute gives the session count; "1" is used when it is absent.
	Integer cnt = (Integer)SystemContext.servletContext().getAttribute("org.obsara.session.count");
	rootNode.setNodeValue("SessionCount", cnt == null ? "1" : cnt.toString());
	return adom;
    }

    /**
     * The first call stores the session id as the refresh id; later calls return the stored value.
     */
    private String getRefreshId(ObsaRaServletRequest request) {
	HttpSession ses = request.getSession();
	String refreshId = (String)ses.getAttribute("obsara.refresh.id");
	if(refreshId == null) {
	    refreshId = ses.getId();
	    ses.setAttribute("obsara.refresh.id", refreshId);
	}
	return refreshId;
    }

    private ADOM makeVPoolADOM(ObsaRaRequest request) {
	ADOM adom = ADOMManager.newRequestADOM(request, "vpool");
	VariablePool vpool = request.getVPool();
	adom.setNodeValues(vpool.getSnapShot());
	return adom;
    }

    /**
     * Nodes are added in order: request parameters, session variables, page variables, then the
     * variable pool snapshot.
     */
    private ADOM makeVarADOM(ObsaRaServletRequest request) {
	ADOM adom = ADOMManager.newRequestADOM(request, "var");
	dumpRequestToADOM(request, adom);
	adom.setNodeValues(request.getVars().getSessionVars());
	adom.setNodeValues(request.getVars().getPageVars());
	adom.setNodeValues(request.getVPool().getSnapShot());
	return adom;
    }

    /**
     * Each value of a parameter becomes its own node. Names that are not valid XML tag names go
     * into an "input" node with a name attribute, e.g. "a b" gives <input name="a b">.
     */
    private void dumpRequestToADOM(ObsaRaServletRequest request, ADOM adom) {
	// add parameters
	Enumeration e = request.getParameterNames();
	while(e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    String[] values = request.getParameterValues(key);
	    for(int i = 0; i < values.length; i++) {
		String value = values[i];
		ADOMNode node;
		if(Conventions.isValidXmlTagName(key)) {
		    node = new ADOMNode(key);
		}
		else {
		    node = new ADOMNode("input");
		    node.addAttribute("name", key);
		}
		// Replace null values with empty strings
		if(value == null)
		    value = "";
		node.setValue(value);
		adom.addNode(node);
	    }
	}
    }

    private ADOM makeDateADOM(ObsaRaRequest request) {
	// Creates the 'servertime' data source ADOM
	ADOM adom = ADOMManager.newRequestADOM(request, "servertime");

	Calendar cal = GregorianCalendar.getInstance();
	// ZONE_OFFSET is the raw offset from UTC in milliseconds, excluding daylight saving.
	int zoneOffset = cal.get(Calendar.ZONE_OFFSET); // zone offset in millis
	Date dt = cal.getTime();
	ADOMNode rootNode = adom;
	rootNode.setNodeValue("time", "" + dt.getTime());
	rootNode.setNodeValue("zoneoffset", "" + zoneOffset);

	rootNode.setNodeValue("timestamp", MiscUtils.timeStamp());

	SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy.MM.dd");
	String s = yyyymmdd.format(new Date());
	rootNode.setNodeValue("date", s);

	// Integer date is the date without time; 20.09.2001:13:01 --> 20.09.2001:00:00
	Calendar calx = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	dt = calx.getTime();
	rootNode.setNodeValue("intdate", "" + dt.getTime());
	return adom;
    }

    /**
     * Produces a "*" option first, then one option per page variant, with value equal to the text.
     */
    private ADOM makePageVariantsADOM(ObsaRaRequest request, PageInfo pageInfo) {
	ADOM adom = ADOMManager.newRequestADOM(request, "variants");

	ADOMNode opt = new ADOMNode("option", "*");
	opt.addAttribute("value", "*");
	adom.addNode(opt);

	String[] variants = pageInfo.getVariants();
	if(variants != null) {
	    for(int i = 0; i < variants.length; i++) {
		String v = variants[i];
		opt = new ADOMNode("option", v);
		opt.addAttribute("value", v);
		adom.addNode(opt);
	    }
	}

	return adom;
    }

    /**
     * Returns "" for null; "/a.xsl" gives <?xml-stylesheet type="text/xsl" href="/a.xsl"?>.
     */
    private String getXSLHref(String xslURI) {
	if(xslURI == null)
	    return "";
	return XSLT_PI_HEADER_1 + xslURI + XSLT_PI_HEADER_2;
    }

    private boolean isUserAgentXSLTEnabled(HttpServletRequest request) {
	return UserAgentAnalyzer.isXSLTEnabled(request);
    }

}
