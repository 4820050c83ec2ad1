/*
 * Checks that ADOMs made in the request, session and application scopes are stored as "ADOM_" +
 * name attributes, found through scoped paths and the manager getters, and that an unprefixed
 * lookup takes the narrowest scope that holds the name. ScopedRequest gives a DummyRequest real
 * attribute storage for its session and context, so each test can look straight into the maps to
 * see where an ADOM went.
 */
package org.obsara.adom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaHttpSesion;

/** Storage and lookup of ADOMs in the request, session and application scopes. */
public class ADOMManagerTest {

  /**
   * A DummyRequest with an HttpSession (wrapped in the ObsaRaHttpSesion of servlet requests) and a
   * ServletContext, both made with java.lang.reflect.Proxy over attribute maps.
   */
  private static class ScopedRequest extends DummyRequest {
    /**
     * These maps back the two proxies; the tests read them to see which scope received an ADOM.
     */
    final Map sessionAttributes = new HashMap();
    final Map contextAttributes = new HashMap();
    final ServletContext context = (ServletContext) attributeHolder(ServletContext.class, contextAttributes);

    ScopedRequest() {
      // Wrapping the same proxy in mmsession makes getMMSession and the HttpSession share
      // sessionAttributes.
      httpSession = (HttpSession) attributeHolder(HttpSession.class, sessionAttributes);
      mmsession = new ObsaRaHttpSesion(httpSession);
    }

    public ServletContext getContext() {
      return context;
    }
  }

  /**
   * getAttribute reads the map, setAttribute and removeAttribute change it, and every other method
   * returns null.
   */
  private static Object attributeHolder(Class type, final Map attributes) {
    return Proxy.newProxyInstance(ADOMManagerTest.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        if (m.getName().equals("getAttribute")) {
          return attributes.get(args[0]);
        }
        // After a put, setAttribute falls through to the final return null.
        if (m.getName().equals("setAttribute")) {
          attributes.put(args[0], args[1]);
        }
        else if (m.getName().equals("removeAttribute")) {
          attributes.remove(args[0]);
        }
        return null;
      }
    });
  }

  @Test
  public void adomsOfEachScopeAreFoundByNodePathsAndInTheirScope() {
    ScopedRequest request = new ScopedRequest();
    ADOM orders = ADOMManager.newRequestADOM(request, "orders");
    ADOM cart = request.newSessionADOM("cart");
    ADOM menu = ADOMManager.newApplicationADOM(request.getContext(), "menu");
    assertEquals("cart", cart.getName());

    // the attribute keys are "ADOM_" + name, as ADOMUtils, ADOMBuilder and AML use them
    assertSame(orders, request.getAttribute("ADOM_orders"));
    assertSame(cart, request.sessionAttributes.get("ADOM_cart"));
    assertSame(menu, request.contextAttributes.get("ADOM_menu"));

    // The ADOM name is the first path segment after the scope prefix, with or without a leading
    // slash, as "s:/cart/total" shows.
    assertSame(orders, ADOMUtils.findADOM(request, "r:orders/item/qty"));
    assertSame(cart, ADOMUtils.findADOM(request, "s:/cart/total"));
    assertSame(menu, ADOMUtils.findADOM(request, "a:menu"));
    // "r:" limits the lookup to the request, and cart lives only in the session, so nothing is
    // found.
    assertNull(ADOMUtils.findADOM(request, "r:cart"));

    assertSame(orders, request.getRequestADOM("orders"));
    assertSame(cart, ADOMManager.getSessionADOM(request.getMMSession(), "cart"));
    assertSame(menu, ADOMManager.getApplicationADOM(request.getContext(), "menu"));
  }

  @Test
  public void removingANarrowerScopeUncoversTheWiderOne() {
    ScopedRequest request = new ScopedRequest();
    ADOM inRequest = ADOMManager.newRequestADOM(request, "list");
    ADOM inSession = ADOMManager.newSessionADOM(request.getMMSession(), "list");
    ADOM inApplication = ADOMManager.newApplicationADOM(request.getContext(), "list");

    // All three scopes hold "list"; each removal exposes the next wider scope, in the order
    // request, session, application.
    assertSame(inRequest, ADOMUtils.findADOM(request, "list"));
    request.removeRequestADOM("list");
    assertSame(inSession, ADOMUtils.findADOM(request, "list"));
    ADOMManager.removeSessionADOM(request.getMMSession(), "list");
    assertSame(inApplication, ADOMUtils.findADOM(request, "list"));
    ADOMManager.removeApplicationADOM(request.getContext(), "list");
    assertNull(ADOMUtils.findADOM(request, "list"));
  }
}
