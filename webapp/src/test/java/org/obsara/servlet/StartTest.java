/*
 * Checks the running application over HTTP through TestWebApp: the index page under each of its
 * addresses, a conditional GET of the context root, and the error page for an unknown page and for
 * an unknown action service. All tests share the one application that TestWebApp.get starts on its
 * first call, so they can run in any order, and each plain get uses a new browser with its own
 * session.
 */
package org.obsara.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * The web application as the start command runs it: web.xml, WEB-INF/MM-INF and the pages, in
 * Jetty on localhost.
 */
public class StartTest {

    /**
     * Each assertion passes reply.toString() as its message, so a failure shows status, content
     * type, redirect target and body together; the content type is checked by prefix because a
     * charset may follow it.
     */
    private static void assertIndexPage(TestWebApp.Reply reply) {
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.toString(), reply.contentType.startsWith("text/html"));
        assertTrue(reply.toString(), reply.body.contains("This is the page /index."));
    }

    @Test
    public void indexPageIsServedUnderEachOfItsAddresses() throws Exception {
        TestWebApp app = TestWebApp.get();
        assertIndexPage(app.get("/index.htm"));
        assertIndexPage(app.get("/display.doms?pg=/index"));
        assertIndexPage(app.get("/index.mmpage"));
        // the context root goes to WelcomeServlet, the .jsp form through JspFilter
        assertIndexPage(app.get("/"));
        assertIndexPage(app.get("/index.mmpage.jsp"));
    }

    @Test
    public void welcomePageIsServedAgainToABrowserThatRevisitsIt() throws Exception {
        // A plain HttpClient is used because Browser sets no extra headers; with If-Modified-Since
        // at the epoch the test requires a full 200 with the page body, not a bodyless
        // not-modified answer.
        HttpResponse<String> reply = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(TestWebApp.get().url("/")))
                .header("If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT").GET().build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(reply.body(), 200, reply.statusCode());
        assertTrue(reply.body(), reply.body().contains("This is the page /index."));
    }

    @Test
    public void unknownPageShowsTheErrorPageWithThePageNotFoundText() throws Exception {
        TestWebApp.Reply reply = TestWebApp.get().get("/nosuchpage.mmpage");
        // An unknown page still answers 200: the failure shows only in the body, as the error page
        // with the PAGE_NOT_FOUND id and its text.
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.toString(), reply.body.contains("<h1>Error</h1>"));
        assertTrue(reply.toString(), reply.body.contains("id=\"PAGE_NOT_FOUND\""));
        assertTrue(reply.toString(), reply.body.contains("Page nosuchpage not found."));
    }

    @Test
    public void unknownActionServiceShowsTheErrorPageWithItsText() throws Exception {
        TestWebApp.Reply reply = TestWebApp.get().get("/NoSuchService.doms");
        assertTrue(reply.toString(), reply.body.contains("<h1>Error</h1>"));
        assertTrue(reply.toString(), reply.body.contains("id=\"ACTION_SERVICE_MISSING\""));
        // The code may appear only inside the id attribute; as element text it would mean the page
        // showed the bare code instead of its message.
        assertFalse(reply.toString(), reply.body.contains(">ACTION_SERVICE_MISSING"));
    }
}
