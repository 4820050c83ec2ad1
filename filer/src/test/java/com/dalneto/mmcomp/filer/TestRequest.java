/*
 * Gives DummyRequest a session held in a HashMap, so that variables a test sets can be found
 * again.
 */
package com.dalneto.mmcomp.filer;

import java.util.HashMap;

import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaSession;

/** DummyRequest with an in-memory session, so that page and session variables resolve. */
class TestRequest extends DummyRequest {
    TestRequest() {
        // One map for each request, captured by the anonymous session; its id is fixed.
        final HashMap attrs = new HashMap();
        mmsession = new ObsaRaSession() {
            public void setAttribute(String name, Object value) { attrs.put(name, value); }
            public Object getAttribute(String name) { return attrs.get(name); }
            public void removeAttribute(String name) { attrs.remove(name); }
            public String getId() { return "test"; }
        };
    }
}
