package org.obsara.adom;

import javax.servlet.ServletContext;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaSession;

/**
 * Creates, finds and removes the ADOMs of the request, session and application scopes. An ADOM
 * is kept as an attribute of its scope object (the request, the ObsaRaSession, the
 * ServletContext) named "ADOM_" plus the ADOM name, the key ADOMUtils.findADOM, ADOMBuilder and
 * AML use as well. Names are passed without the prefix.
 */
public final class ADOMManager {

    /**
     * Keeps ADOMs apart from other attributes of the same scope. A name "x" is stored under
     * "ADOM_x".
     */
    private final static String PREFIX = "ADOM_";

    private ADOMManager() {
    }

    private static ADOM newADOM(String name) {
        ADOM adom = new ADOM();
        // The ADOM carries the name without the prefix; only the attribute key has it.
        adom.setName(name);
        return adom;
    }

    /**
     * Creates an empty ADOM with the given name in the request scope; an ADOM stored under the
     * same name is replaced.
     */
    public static ADOM newRequestADOM(ObsaRaRequest request, String name) {
        // A null name is stored under the key "ADOM_null", because string concatenation renders
        // null as text.
        ADOM adom = newADOM(name);
        // The earlier ADOM of that name is dropped from the scope, but holders of a reference to
        // it keep the old object.
        request.setAttribute(PREFIX + name, adom);
        return adom;
    }

    /**
     * Creates an empty ADOM with the given name in the session scope; an ADOM stored under the
     * same name is replaced.
     */
    public static ADOM newSessionADOM(ObsaRaSession session, String name) {
        ADOM adom = newADOM(name);
        session.setAttribute(PREFIX + name, adom);
        return adom;
    }

    /**
     * Creates an empty ADOM with the given name in the application scope; an ADOM stored under
     * the same name is replaced.
     */
    public static ADOM newApplicationADOM(ServletContext context, String name) {
        ADOM adom = newADOM(name);
        context.setAttribute(PREFIX + name, adom);
        return adom;
    }

    /**
     * Returns the request scope ADOM with the given name, or null.
     */
    public static ADOM getRequestADOM(ObsaRaRequest request, String name) {
        // The cast throws ClassCastException if something other than an ADOM is stored under the
        // prefixed key.
        return (ADOM) request.getAttribute(PREFIX + name);
    }

    /**
     * Returns the session scope ADOM with the given name, or null.
     */
    public static ADOM getSessionADOM(ObsaRaSession session, String name) {
        return (ADOM) session.getAttribute(PREFIX + name);
    }

    /**
     * Returns the application scope ADOM with the given name, or null.
     */
    public static ADOM getApplicationADOM(ServletContext context, String name) {
        return (ADOM) context.getAttribute(PREFIX + name);
    }

    public static void removeRequestADOM(ObsaRaRequest request, String name) {
        request.removeAttribute(PREFIX + name);
    }

    public static void removeSessionADOM(ObsaRaSession session, String name) {
        session.removeAttribute(PREFIX + name);
    }

    public static void removeApplicationADOM(ServletContext context, String name) {
        context.removeAttribute(PREFIX + name);
    }
}
