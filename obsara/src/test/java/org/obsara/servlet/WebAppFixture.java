/*
 * Builds a small web application in a temp directory and starts it once per JVM by calling
 * StartupServlet.init with proxy ServletContext and ServletConfig objects, keeping the root folder
 * in a static field. The temp directory holds system parameters in sysinfo.xml, an error page
 * stylesheet and its page config. get sends one GET through ServiceInvokerServlet with proxy
 * session, request and response whose handlers all record into a single Answer. It then flushes
 * the writer so the body holds all output. Calls that no handler matches by method name fall
 * through to defaultValue. awaitUnit polls ConfigCache until a unit appears or a deadline passes.
 */
package org.obsara.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obsara.config.ConfigCache;

/**
 * Test support: a web application in a temp folder (WEB-INF/MM-INF/config with sysinfo.xml),
 * started once per JVM through StartupServlet with a ServletContext made with java.lang.reflect.Proxy,
 * and fake requests/responses for ServiceInvokerServlet.
 */
public class WebAppFixture {

  /**
   * Stays null until StartupServlet.init has returned; if init throws, it is not set, so the next
   * start call builds a new temp directory and tries again.
   */
  private static File root = null;

  /** Starts the web application once; later calls return the same root folder. */
  public static synchronized File start() throws Exception {
    if (root != null) {
      return root;
    }
    // The directory is never deleted; every startup attempt, successful or not, leaves one behind.
    File dir = Files.createTempDirectory("obsara-webapp").toFile();
    // Written as UTF-8 by write, matching the encoding declared in the XML prolog.
    write(new File(dir, "WEB-INF/MM-INF/config/sysinfo.xml"),
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n  <systemParameters>\n"
        + "    <param name=\"actionServiceExtension\">doms</param>\n"
        + "    <param name=\"configurationScanIntervalInSeconds\">1</param>\n"
        + "    <param name=\"enabledUtilityServices\">MS</param>\n"
        + "    <param name=\"page-of-error\">/obsara/error/ErrorPage</param>\n"
        + "  </systemParameters>\n</root>\n");
    // error page: stylesheet in the web root, page config under config/pages
    write(new File(dir, "obsara/error/ErrorPage.xsl"),
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
        + "  <xsl:output method=\"html\" encoding=\"utf-8\"/>\n"
        + "  <xsl:template match=\"/root\">\n"
        + "    <html><body><h1>ERROR PAGE</h1>\n"
        + "      <xsl:for-each select=\"obsara_messages/message\"><p><xsl:value-of select=\"@id\"/></p></xsl:for-each>\n"
        + "    </body></html>\n"
        + "  </xsl:template>\n</xsl:stylesheet>\n");
    // Declares language en and encoding utf-8 for the page, the same encoding the stylesheet's
    // output uses.
    write(new File(dir, "WEB-INF/MM-INF/config/pages/obsara/error/ErrorPage.xml"),
        "<root>\n  <language>en</language>\n  <encoding>utf-8</encoding>\n</root>\n");

    // Final copy for the anonymous handler; getRealPath resolves each argument against it, so
    // "/WEB-INF/web.xml" gives the absolute path of WEB-INF/web.xml inside the temp directory.
    final File webRoot = dir;
    // One synchronized map backs getAttribute, setAttribute and removeAttribute of the context, so
    // values set during startup stay readable for the life of the JVM.
    final Map contextAttributes = Collections.synchronizedMap(new HashMap());
    final ServletContext context = (ServletContext) fake(ServletContext.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (name.equals("getRealPath")) {
          return new File(webRoot, (String) args[0]).getAbsolutePath();
        }
        if (name.equals("getAttribute")) {
          return contextAttributes.get(args[0]);
        }
        if (name.equals("setAttribute")) {
          contextAttributes.put(args[0], args[1]);
          return null;
        }
        if (name.equals("removeAttribute")) {
          contextAttributes.remove(args[0]);
          return null;
        }
        // "/ctx" matches the prefix that get puts before every request path.
        if (name.equals("getContextPath")) {
          return "/ctx";
        }
        // Name enumerations come back empty rather than null, so code that loops over them runs
        // zero times.
        if (name.equals("getInitParameterNames") || name.equals("getAttributeNames")) {
          return Collections.enumeration(Collections.EMPTY_LIST);
        }
        // Any other method, such as getInitParameter or getMimeType, gets defaultValue, which is
        // null for object return types.
        return defaultValue(m);
      }
    });
    // The config names the servlet StartupServlet and hands out the context above; it has no init
    // parameters, so getInitParameter returns null.
    ServletConfig config = (ServletConfig) fake(ServletConfig.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        if (m.getName().equals("getServletContext")) {
          return context;
        }
        if (m.getName().equals("getServletName")) {
          return "StartupServlet";
        }
        if (m.getName().equals("getInitParameterNames")) {
          return Collections.enumeration(Collections.EMPTY_LIST);
        }
        return defaultValue(m);
      }
    });
    new StartupServlet().init(config);
    root = dir;
    return root;
  }

  /** Writes a file of the web application (parent folders are made). */
  public static void write(File f, String text) throws IOException {
    // Creates any missing parent folders; the mkdirs result is ignored, and a folder that could
    // not be made shows up as an IOException from Files.write.
    f.getParentFile().mkdirs();
    // Replaces the whole content of an existing file, which is how tests change a unit file in
    // place.
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Waits until the ConfigManager has loaded a unit of the given type and name. */
  public static void awaitUnit(String type, String name) throws InterruptedException {
    // The deadline is 15 seconds; on timeout the method returns without error, so the caller's own
    // assertions must catch a unit that never appeared.
    long end = System.currentTimeMillis() + 15000;
    // Polls every 100 ms and stops as soon as ConfigCache returns a non-null unit.
    while (ConfigCache.getUnit(type, name) == null && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
  }

  /** Response of one request through ServiceInvokerServlet. */
  public static class Answer {
    public String contentType = null;
    /**
     * Holds the last URL given to sendRedirect; stays null when the servlet did not redirect.
     */
    public String redirect = null;
    /**
     * Receives bytes from the output stream and, once flushed, from the UTF-8 writer that wraps
     * the same stream.
     */
    public ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Backs the proxy session; each get makes a new Answer, so session attributes never carry over
     * from one call to the next, but tests can read them afterwards.
     */
    public Map sessionAttributes = new HashMap();

    /**
     * Decodes the body as UTF-8, the encoding the writer uses.
     */
    public String text() {
      return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Sends a GET of the given path below /ctx (e.g. "/Debug.doms") with the given parameters
   * through ServiceInvokerServlet.
   */
  public static Answer get(String path, final Map params) throws Exception {
    final Answer answer = new Answer();
    final String uri = "/ctx" + path;
    final Map requestAttributes = new HashMap();
    final HttpSession session = (HttpSession) fake(HttpSession.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (name.equals("getAttribute")) {
          return answer.sessionAttributes.get(args[0]);
        }
        if (name.equals("setAttribute")) {
          answer.sessionAttributes.put(args[0], args[1]);
          return null;
        }
        if (name.equals("removeAttribute")) {
          answer.sessionAttributes.remove(args[0]);
          return null;
        }
        if (name.equals("getAttributeNames")) {
          return Collections.enumeration(answer.sessionAttributes.keySet());
        }
        if (name.equals("getId")) {
          // Every session has the id "S1".
          return "S1";
        }
        if (name.equals("getServletContext")) {
          return SystemContext.servletContext();
        }
        return defaultValue(m);
      }
    });
    HttpServletRequest request = (HttpServletRequest) fake(HttpServletRequest.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (name.equals("getRequestURI")) {
          return uri;
        }
        if (name.equals("getRequestURL")) {
          return new StringBuffer("http://localhost" + uri);
        }
        if (name.equals("getContextPath")) {
          return "/ctx";
        }
        if (name.equals("getServletPath")) {
          // Drops the four characters of "/ctx", so "/ctx/Debug.doms" gives the servlet path
          // "/Debug.doms".
          return uri.substring(4);
        }
        if (name.equals("getMethod")) {
          return "GET";
        }
        if (name.equals("getParameter")) {
          // Values are cast to String elsewhere, so params must map names to single String values;
          // a missing name gives null.
          return params.get(args[0]);
        }
        if (name.equals("getParameterValues")) {
          String v = (String) params.get(args[0]);
          // Each value becomes a one-element array, e.g. "a" gives {"a"}.
          return v == null ? null : new String[] {v};
        }
        if (name.equals("getParameterNames")) {
          return Collections.enumeration(params.keySet());
        }
        if (name.equals("getParameterMap")) {
          // A new map is built on each call, so changes to it do not reach params.
          Map map = new HashMap();
          for (Object k : params.keySet()) {
            map.put(k, new String[] {(String) params.get(k)});
          }
          return map;
        }
        if (name.equals("getSession")) {
          return session;
        }
        if (name.equals("getAttribute")) {
          return requestAttributes.get(args[0]);
        }
        if (name.equals("setAttribute")) {
          requestAttributes.put(args[0], args[1]);
          return null;
        }
        if (name.equals("removeAttribute")) {
          requestAttributes.remove(args[0]);
          return null;
        }
        // The request reports no headers, and its attribute names are empty whatever setAttribute
        // has stored.
        if (name.equals("getHeaderNames") || name.equals("getHeaders") || name.equals("getAttributeNames")) {
          return Collections.enumeration(Collections.EMPTY_LIST);
        }
        if (name.equals("getDateHeader") || name.equals("getIntHeader")) {
          // Both getters return -1, the Servlet API value for an absent header, boxed as long for
          // getDateHeader and as int for getIntHeader so the proxy can unbox it.
          return m.getReturnType() == long.class ? (Object) Long.valueOf(-1) : (Object) Integer.valueOf(-1);
        }
        if (name.equals("getScheme")) {
          return "http";
        }
        if (name.equals("getServerName") || name.equals("getRemoteAddr") || name.equals("getRemoteHost")) {
          return "localhost";
        }
        if (name.equals("getServerPort")) {
          return Integer.valueOf(80);
        }
        return defaultValue(m);
      }
    });
    // Each byte goes straight into the Answer body; isReady is always true and the write listener
    // is ignored, so the stream behaves as blocking.
    final ServletOutputStream out = new ServletOutputStream() {
      public void write(int b) {
        answer.body.write(b);
      }
      public boolean isReady() {
        return true;
      }
      public void setWriteListener(WriteListener listener) {
      }
    };
    // PrintWriter buffers, so text written through getWriter reaches the body only after a flush.
    final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    HttpServletResponse response = (HttpServletResponse) fake(HttpServletResponse.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (name.equals("getOutputStream")) {
          return out;
        }
        if (name.equals("getWriter")) {
          return writer;
        }
        if (name.equals("setContentType")) {
          // The content type is stored verbatim and read back by getContentType.
          answer.contentType = (String) args[0];
          return null;
        }
        if (name.equals("getContentType")) {
          return answer.contentType;
        }
        if (name.equals("sendRedirect")) {
          // The redirect is only recorded; no status or header is written.
          answer.redirect = (String) args[0];
          return null;
        }
        if (name.equals("getCharacterEncoding")) {
          return "UTF-8";
        }
        if (name.equals("encodeURL") || name.equals("encodeRedirectURL")) {
          // URLs come back unchanged, with no session id added.
          return args[0];
        }
        if (name.equals("flushBuffer")) {
          // flushBuffer pushes text buffered in the writer into the body.
          writer.flush();
          return null;
        }
        return defaultValue(m);
      }
    });
    // Runs synchronously on the test thread; exceptions from the servlet propagate to the caller.
    new ServiceInvokerServlet().service(request, response);
    // Flushes text the servlet left in the writer's buffer; without this, text() could miss the
    // tail of the page.
    writer.flush();
    return answer;
  }

  /**
   * Every call on the returned object, including toString, hashCode and equals, goes to the
   * handler, so those calls also end in defaultValue unless a handler matches them by name.
   */
  private static Object fake(Class type, InvocationHandler handler) {
    return Proxy.newProxyInstance(WebAppFixture.class.getClassLoader(), new Class[] {type}, handler);
  }

  /**
   * A handler must not return null for a primitive return type, since the proxy then throws
   * NullPointerException when unboxing. boolean, int and long therefore get false, 0 and 0, and
   * every other type gets null.
   */
  private static Object defaultValue(Method m) {
    Class t = m.getReturnType();
    if (t == boolean.class) {
      return Boolean.FALSE;
    }
    if (t == int.class) {
      return Integer.valueOf(0);
    }
    if (t == long.class) {
      return Long.valueOf(0);
    }
    return null;
  }
}
