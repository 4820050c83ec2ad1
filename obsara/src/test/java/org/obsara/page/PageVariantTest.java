package org.obsara.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaHttpSesion;
import org.obsara.servlet.WebAppFixture;
import org.obsara.util.FileUtils;

/** Page file and page config file lookup, with and without a variant. */
public class PageVariantTest {

  /**
   * Web root of the fixture application, shared by every test in the JVM; pages is its page-config
   * folder.
   */
  private static File root;
  private static File pages;

  @BeforeClass
  public static void startWebApp() throws Exception {
    root = WebAppFixture.start();
    pages = new File(root, "WEB-INF/MM-INF/config/pages");
    // Variant "tr" is stored as home/_.tr.xsl beside the plain home.xsl, with its config mirrored
    // under config/pages. The two configs have different encodings, so a test can tell which one
    // was loaded.
    WebAppFixture.write(new File(root, "shop/home.xsl"), "<x/>");
    WebAppFixture.write(new File(root, "shop/home/_.tr.xsl"), "<x/>");
    WebAppFixture.write(new File(pages, "shop/home.xml"), "<root><encoding>utf-8</encoding></root>");
    WebAppFixture.write(new File(pages, "shop/home/_.tr.xml"), "<root><encoding>iso-8859-9</encoding></root>");
    WebAppFixture.write(new File(root, "shop/cart.html"), "<html/>");
  }

  /** A request with the given parameters whose session keeps its attributes in the given map. */
  private static DummyRequest request(final Map params, final Map sessionAttributes) {
    // Session proxy backed by the caller's map, so two requests given the same map share one
    // session. Only getAttribute and setAttribute act; every other method returns null.
    final HttpSession session = (HttpSession) Proxy.newProxyInstance(getLoader(), new Class[] {HttpSession.class},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getName().equals("getAttribute")) {
              return sessionAttributes.get(args[0]);
            }
            if (m.getName().equals("setAttribute")) {
              sessionAttributes.put(args[0], args[1]);
            }
            return null;
          }
        });
    // Parameters are read only through getPlainParameter.
    return new DummyRequest() {
      {
        // Runs in the instance initializer, so the session is in place before any page lookup.
        mmsession = new ObsaRaHttpSesion(session);
      }
      public String getPlainParameter(String name) {
        return (String) params.get(name);
      }
    };
  }

  private static ClassLoader getLoader() {
    return PageVariantTest.class.getClassLoader();
  }

  @Test
  public void variantFilesAreFoundAndTheVariantIsKeptInTheSession() throws Exception {
    Map params = new HashMap();
    params.put("_variant", "tr");
    Map session = new HashMap();
    Page page = new Page(request(params, session), "/shop/home");
    PageInfo info = page.getPageInfo();
    assertEquals(new File(root, "shop/home/_.tr.xsl").getAbsoluteFile(), info.getPageFile().getAbsoluteFile());
    assertEquals(new File(pages, "shop/home/_.tr.xml").getAbsoluteFile(), info.getPageConfigFile().getAbsoluteFile());
    // With true, the name includes the variant suffix.
    assertEquals("/shop/home/_.tr", page.getPageName(true));

    // the next request of the session names no variant and gets the same one
    Page next = new Page(request(new HashMap(), session), "/shop/home");
    assertEquals("tr", next.getVariant());
    // iso-8859-9 is only in _.tr.xml, so this shows the variant config was used.
    assertEquals("iso-8859-9", next.getPageInfo().getPageConfig().getEncoding(next.request));
  }

  @Test
  public void variantWithoutFilesFallsBackToThePlainPage() throws Exception {
    Map params = new HashMap();
    params.put("_variant", "de");
    // "de" has no files, so both lookups fall back to the plain page.
    Page page = new Page(request(params, new HashMap()), "/shop/home");
    PageInfo info = page.getPageInfo();
    assertEquals(new File(root, "shop/home.xsl").getAbsoluteFile(), info.getPageFile().getAbsoluteFile());
    assertEquals(new File(pages, "shop/home.xml").getAbsoluteFile(), info.getPageConfigFile().getAbsoluteFile());
    assertFalse(info.isVariant());
    assertEquals("/shop/home", page.getPageName(true));
  }

  @Test
  public void htmlPageNeedsNoConfigAndNamesOutsideTheRootFindNothing() throws Exception {
    DummyRequest request = request(new HashMap(), new HashMap());
    // An .html page is found with no page config file at all.
    assertTrue(PageManager.getPageInfo(request, "/shop/cart", "*").isHtml());
    assertNull(FileUtils.getPageConfigFile(request, "/shop/cart", "*"));

    // A real stylesheet beside the root, reachable only through "..".
    File outside = new File(root.getParentFile(), root.getName() + "-outside.xsl");
    WebAppFixture.write(outside, "<x/>");
    try {
      // The name climbs out of the root, and nothing is found even though the file exists.
      assertNull(FileUtils.getPageFile(request, "../" + root.getName() + "-outside", null));
    }
    finally {
      // Removed in finally because the root, and the folder beside it, live for the whole JVM.
      outside.delete();
    }
  }
}
