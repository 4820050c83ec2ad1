package org.obsara.mmcomp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obsara.servlet.TestWebApp;

/**
 * What a user does with the pages of the security setup (login, members, admin, denied) of the
 * running web application.
 */
class Steps {

    static TestWebApp app() throws Exception {
        return TestWebApp.get();
    }

    /** Posts the login form of /login. */
    static TestWebApp.Reply login(TestWebApp.Browser browser, String user, String password, String... more) throws Exception {
        // Fixed login fields come first and the extra name/value pairs in more are appended after
        // them, so more must hold an even count.
        List<String> form = new ArrayList<String>(List.of("_cmd", "login", "_originpage", "/login",
            "username", user, "password", password));
        form.addAll(List.of(more));
        return browser.post("/ProcessManager.doms", form.toArray(new String[0]));
    }

    /** A browser signed in as the seeded administrator sa. */
    static TestWebApp.Browser admin() throws Exception {
        TestWebApp.Browser sa = app().browser();
        // The sign-in is asserted here, so a later failure in a caller points at its own command,
        // not at the login.
        assertSignedIn(login(sa, "sa", "mmsa"));
        return sa;
    }

    /** Posts one command form of /admin. */
    static TestWebApp.Reply command(TestWebApp.Browser browser, String cmd, String... fields) throws Exception {
        return browser.command("/admin", cmd, fields);
    }

    /** Creates a user through /admin as sa, and gives it the roles. */
    static void createUser(String user, String password, String email, String... roles) throws Exception {
        TestWebApp.Browser sa = admin();
        // Each command must answer 200 with no message item; a message means /admin refused the
        // command.
        assertNoMessage(command(sa, "createUser", "username", user, "password", password, "fullname", user + " Test",
            "email", email));
        for (String role : roles)
            assertNoMessage(command(sa, "addRoleToUser", "username", user, "rolename", role));
    }

    static void assertSignedIn(TestWebApp.Reply reply) {
        assertEquals(reply.toString(), 302, reply.status);
        // A good login answers a redirect to the members page, not a page of its own.
        assertTrue(reply.toString(), reply.location.endsWith("/display.doms?pg=/members"));
    }

    /**
     * The message must match exactly: its id and text in one li element.
     */
    static void assertMessage(TestWebApp.Reply reply, String id, String text) {
        assertTrue(reply.toString(), reply.body.contains("<li class=\"message\" id=\"" + id + "\">" + text + "</li>"));
    }

    static void assertNoMessage(TestWebApp.Reply reply) {
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.toString(), !reply.body.contains("class=\"message\""));
    }

    static boolean isLoginPage(TestWebApp.Reply reply) {
        return reply.status == 200 && reply.body.contains("<title>Sign in</title>");
    }

    static boolean isDeniedPage(TestWebApp.Reply reply) {
        return reply.status == 200 && reply.body.contains("<title>Access denied</title>");
    }

    /** The user shown by /members, or null when the page is not shown. */
    static String member(TestWebApp.Browser browser) throws Exception {
        TestWebApp.Reply reply = browser.get("/members.mmpage");
        // Only the first username span counts. A login or denied page has none, which gives null.
        Matcher m = Pattern.compile("<span id=\"username\">([^<]*)</span>").matcher(reply.body);
        return m.find() ? m.group(1) : null;
    }

    /** A path of the application from an absolute link (as in pages and mails). */
    static String path(String link) throws Exception {
        // The link must start with the application's root URL, or the assertion fails.
        String root = app().url("");
        assertTrue(link, link.startsWith(root));
        // Links come HTML-escaped. With root R, the link R + "confirm?a=1&amp;b=2" gives
        // "confirm?a=1&b=2".
        return link.substring(root.length()).replace("&amp;", "&");
    }
}
