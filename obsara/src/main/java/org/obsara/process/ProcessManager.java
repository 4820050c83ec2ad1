/*
 * Handles a submitted command. It builds the command key from the _cmd parameter, the origin page
 * and an optional scope, then checks the command's precondition and HTTP method. It runs the
 * command's template through an ExecutionManager and picks the response from the returned
 * completion code. Codes of 4 or less go to the next page, codes up to 8 stay on the current page,
 * and higher codes show the error page after the continue page is resolved. Page process templates
 * with a matching execution order run first through executePageProcessTemplates, which uses the
 * same code bands. The navigation targets are kept in the request's variable pool, so the executed
 * template can read and replace them before a page is chosen.
 */
package org.obsara.process;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obsara.cache.VariablePool;
import org.obsara.config.ConditionalList;
import org.obsara.config.ConditionalListItem;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MScriptException;
import org.obsara.page.CurrentPage;
import org.obsara.page.PageGenerationException;
import org.obsara.page.TemplateCall;
import org.obsara.page.UserAgentAnalyzer;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.servlet.SystemConfig;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class ProcessManager {

  public static void doService(ObsaRaServletRequest request) throws ServiceException, java.io.IOException {
    try {
      String cmdName = request.getPlainParameter("_cmd");
      if(cmdName == null || cmdName.length() == 0) {
        // An empty or absent command answers with a step back in the browser history instead of an
        // error.
        sendHistoryBack(request); return; }
      String scope = request.getPlainParameter("_scope");
      String originPage = request.getOriginPage(false);
      String thisPage = request.getParameter("_thispage");
      // If _thispage is sent, it replaces the origin page as the page redisplayed when the code
      // falls in the 5 to 8 band.
      if(thisPage == null) thisPage = originPage;
      request.adjustVarsToPage(originPage);
      CurrentPage currpage = new CurrentPage(request, originPage);
      request.setCurrentPage(currpage);
      // Page process templates with execution order '0' run before the command. False means they
      // already produced a response, so nothing more may be written.
      if(!executePageProcessTemplates(currpage, request, '0', false)) { return; }
// -- execute command
      String fullCommandName = cmdName;
      if(scope != null && scope.trim().length() > 0) fullCommandName = scope + "." + fullCommandName;
      // The lookup key is built as origin.scope.command: origin "shop/cart", scope "items" and
      // command "add" give "shop/cart.items.add". A blank scope or origin is left out.
      if(originPage != null && originPage.trim().length() > 0) fullCommandName = originPage + "." + fullCommandName;
      ProcessCommand cmd = ProcessCommandManager.getProcessCommand(fullCommandName);
      if(cmd == null) throw new ServiceException("PROCESS_COMMAND_MISSING", new String[] { cmdName, scope, originPage }, null);
// -- evaluate precond
      Expression precond = cmd.getPrecond(request);
      if(precond != null && !precond.evalBool(request.getSymbolResolver())) {
        throw new ServiceException("COMMAND_NOT_AVAILABLE", new String[] { cmdName, scope, originPage }, null); }
// -- check method
      String method = cmd.getMethod(request);
      if(method != null && method.equalsIgnoreCase("POST") &&
          !request.getMethod().equalsIgnoreCase("POST")) {
        throw new ServiceException("METHOD_MUST_BE_POST", null, null); }
      // The "index" default is applied only after the command lookup, so a null origin builds a
      // key with no page prefix but still yields "index" as the fallback next and continue page.
      if(originPage == null) originPage = "index";
      String nextPage = cmd.getNextPage();
      if(nextPage == null) nextPage = originPage;
      String errorPage = cmd.getErrorPage();
      // The error page falls back to the system parameter page-of-processerror, then to the
      // built-in default.
      if(errorPage == null) errorPage = SystemConfig.getParameter("page-of-processerror", "obsara/error/ProcessErrorPage");
      String continuePage = cmd.getContinuePage();
      if(continuePage == null) continuePage = originPage;
      VariablePool vpool = request.getVPool();
      // These values are stored in the pool so the template can override them; the ones used for
      // navigation are read back from the pool afterwards.
      vpool.put("_nextpage", nextPage);
      vpool.put("_errorpage", errorPage);
      vpool.put("_continuepage", continuePage);
      vpool.put("_maxlcc", "0");
      ExecutionManager em = ExecutionManager.getExecutionManager(cmd.getTemplateName(request), originPage,
                                                                 request, cmd.getLogDefinition(request));
      int cc;
      try {
        cc = em.execute(); }
      catch(ProcessManagingException ex) {
        // A ProcessManagingException is mapped to code 20, which falls in the error-page band.
        cc = 20;
      }
      vpool.put("_maxcc", cc + "");
      if(cc <= 4) {
// -- navigate to next page
        nextPage = vpool.get("_nextpage");
        // The value is read again because the template may have replaced _nextpage, and resolve
        // evaluates any script it contains.
        nextPage = request.resolve(nextPage);
        displayNextPage(nextPage, request);
      }
      else
      if(cc <= 8) {
// -- stay on current page
        displayNextPage(thisPage, request);
      }
      else {
// -- serious error occured : navigate to error page
        setContinuePage(request);
        errorPage = vpool.get("_errorpage", "");
        errorPage = request.resolve(errorPage);
        displayNextPage(errorPage, request);
      }
    }
    catch(Exception ex) {
      ex.printStackTrace();
      // Every failure, including the ServiceExceptions thrown above, is printed and wrapped in a
      // new ServiceException.
      throw new ServiceException(ex);
    }
  }

  /**
   * Decides between a redirect and rendering the page in this response, based only on the form of
   * the name.
   */
  private static void displayNextPage(String pageName, ObsaRaServletRequest request)
    throws ServiceException, java.io.IOException, MScriptException {
    // Nothing is sent once the request has already responded, for example after a template wrote
    // its own output.
    if(request.getResponded()) { return; }
    if(pageName.startsWith("redir ") || pageName.indexOf("?") > -1 ||
       pageName.indexOf("http://") > -1 || pageName.indexOf(".") > -1) {
      if(pageName.startsWith("redir ")) {
        // For "redir shop/list&x=1", the text after the first space becomes a display-service URL
        // built by makeRedirectRequest.
        request.getResponse().sendRedirect(makeRedirectRequest(XString.after(pageName, ' '), request)); }
      else {
        if(pageName.endsWith("_rand=")) {
          // A URL ending in "_rand=" gets the current time in milliseconds appended, so each
          // redirect carries a fresh _rand for isSameRequest.
          pageName += new java.util.Date().getTime(); }
        request.getResponse().sendRedirect(pageName); }
    }
    else {
// -- pageName contains just page name
      request.generatePage(pageName);
    }
  }

  /**
   * Turns "page&name=value&..." into the display-service URL with pg=page, followed by the
   * parameters in their given order.
   */
  private static String makeRedirectRequest(String pageAndParams, ObsaRaRequest request) {
    String pg = XString.before(pageAndParams, '&');
    StringBuffer buf = new StringBuffer(SystemConfig.displayService() + "?pg=" + pg);
    pageAndParams = XString.after(pageAndParams, '&', "");
    if(pageAndParams.length() > 0) {
      StringParser parser = new StringParser(pageAndParams, '&');
      while(parser.hasMore()) {
        String s = parser.nextItem();
        String pn = XString.before(s, '=');
        String pv = XString.after(s, '=', "");
        if(pn.equals("_rand")) {
          // An empty _rand is filled with the current time in milliseconds, and every _rand gets a
          // trailing "_". For example, "_rand=123" becomes "_rand=123_".
          if(pv.length() == 0) pv = new java.util.Date().getTime() + "_";
          else pv += "_";
        }
        // A value of "?" copies the current request's parameter of that name, or an empty string:
        // "id=?" with id=7 in the request appends "&id=7".
        if(pv.equals("?")) pv = request.getPlainParameter(pn, "");
        buf.append("&"); buf.append(pn + "=" + pv);
      }
    }
    return buf.toString();
  }

  /**
   * Runs the page's process template calls whose execution order equals exeOrder, in list order,
   * and stops at the first one whose code is above 4. Returns true when the page may go on being
   * built and false when a response has already been produced.
   */
  public static boolean executePageProcessTemplates(CurrentPage currpage,
                                                    ObsaRaServletRequest request,
                                                    char exeOrder, boolean domRequested)
      throws PageGenerationException {
    try {
      // When the page config asks to avoid caching, the repeat-request check is skipped and the
      // templates always run.
      if(currpage.getPageInfo().getPageConfig().getAvoidCaching(request)) { }
      else {
        // A GET whose _rand is not later than the one stored in the session counts as a repeat,
        // and the templates are skipped by returning true. The stored value is updated only for
        // order '2'.
        if(isSameRequest(request, exeOrder == '2'))
        { return true; }
      }
      ConditionalList templateCallList = currpage.getPageInfo().getPageConfig().getProcessTemplateCalls();
      if(templateCallList == null) return true;
      // The item list is taken per request, so conditional calls are filtered before the
      // execution-order test.
      ConditionalListItem[] templateCalls = templateCallList.getItems(request);
      for(int i=0; i<templateCalls.length; i++) {
        TemplateCall call = (TemplateCall)templateCalls[i];
        if(call.getExeOrder(request) == exeOrder) {
          String originPage = call.getOriginPage();
          String errorPage = call.getErrorPage();
          if(errorPage == null) errorPage = SystemConfig.getParameter("page-of-processerror", "obsara/error/ProcessErrorPage");
          String continuePage = call.getContinuePage();
          if(continuePage == null) continuePage = originPage;
          VariablePool vpool = request.getVPool();
          vpool.put("_originpage", originPage);
          vpool.put("_errorpage", errorPage);
          vpool.put("_continuepage", continuePage);
          vpool.put("_maxlcc", "0");
          ExecutionManager em = ExecutionManager.getExecutionManager(call.getName(), currpage.getPageName(true), request, call.getLogDefinition(request));
          int cc = em.execute();
          // When a DOM is requested, codes above 7 raise an exception instead of redisplaying or
          // redirecting.
          if(cc > 7 && domRequested) {
            throw new PageGenerationException("PAGE_PROCESS_ERROR_WHEN_DOM_REQUESTED"); }
          vpool.put("_maxcc", cc + "");
          if(cc <= 4) {
            continue; }
          if(cc <= 8) {
// -- stay on current page
            displayNextPage(originPage, request);
            return false;
          }
          else {
// -- serious error occured : navigate to error page
            setContinuePage(request);
            displayNextPage(vpool.get("_errorpage"), request);
            return false;
          }
        } // if(call.getExeOrder(request) == exeOrder)
      } // for(int i=0; i<templateCalls.length; i++) {
      return true;
    }
    catch(PageGenerationException ex) {
      // Without a DOM request, any failure produces the default error page and returns false.
      if(domRequested) throw ex;
      else {
        request.generateDefaultErrorPage();
        return false;
      }
    }
    catch(Exception ex) {
      if(domRequested) throw new PageGenerationException("PAGE_PROCESS_ERROR_WHEN_DOM_REQUESTED", null, ex);
      else {
        request.generateDefaultErrorPage();
        return false;
      }
    }
  }

  /**
   * Evaluates any script in _continuepage and writes the result back, so the error page reads a
   * plain page name.
   */
  private static void setContinuePage(ObsaRaServletRequest request) throws MScriptException {
    String pageName = null;
    VariablePool vpool = request.getVPool();
    pageName = vpool.get("_continuepage");
    pageName = request.resolve(pageName);
    vpool.put("_continuepage", pageName);
  }

  /**
   * Only GET requests that carry _rand are checked. The comparison is lexicographic string order,
   * not numeric, so time values of equal length compare in time order.
   */
  private static boolean isSameRequest(ObsaRaServletRequest request, boolean saveRand) {
    if(request.getMethod().equalsIgnoreCase("GET")) {
      String _rand = request.getPlainParameter("_rand", null);
      if(_rand != null) {
        HttpSession ses = request.getSession();
        String _prev_rand = (String)ses.getAttribute("obsara.user.request.rand");
        // The new value is saved before the comparison, which still uses the previous value read
        // just above.
        if(saveRand) {
          ses.setAttribute("obsara.user.request.rand", _rand);
        }
        // The first request in a session never counts as a repeat. A _rand equal to or ordered
        // before the stored one does.
        if(_prev_rand != null && _rand.compareTo(_prev_rand) <= 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * For browsers that UserAgentAnalyzer reports as XSLT-capable, this renders the configured
   * invalid-action page. Other browsers get a no-cache HTML page whose script goes back one
   * history entry.
   */
  private static void sendHistoryBack(ObsaRaServletRequest request) throws ServiceException {
    try {
      HttpServletResponse response = request.getResponse();
      if(UserAgentAnalyzer.isXSLTEnabled(request.getHttpServletRequest())) {
        String pageName = SystemConfig.getParameter("page-of-invalidaction", "obsara/error/InvalidActionPage");
        request.generatePage(pageName);
        return;
      }
      request.setNoCache();
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println("<html><head><script language=\"javascript\">");
      out.println("  history.go(-1);");
      out.println("</script></head></html>");
      out.close();
    }
    catch(Exception e) {
      // Any failure is reported as CANNOT_CREATE_HISTORY_BACK, and the original cause is not
      // attached.
      throw new ServiceException("CANNOT_CREATE_HISTORY_BACK");
    }
  }

}
