/*
 * Drives the security setup end to end through the shared test web application, using the Steps
 * helpers to create users, open browsers with app(), post logins and admin commands, and read
 * member() for who is signed in. Each test checks the rendered HTML and the message code and text
 * of each reply. Every browser carries its own cookie store, and the tests rely on that to keep
 * sessions apart, for example an administrator browser watching another user sign in and out. Each
 * test creates its own users under names no other test uses, apart from the account behind
 * admin().
 */
package org.obsara.mmcomp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.obsara.mmcomp.security.Steps.*;

import java.net.HttpCookie;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The jobs of the security setup through the running web application: config/security.xml, the
 * broker's patterns security/bsp/appdb.bsp over the H2 database appdb, and the pages /login,
 * /members, /admin and /denied.
 */
public class SecurityWebTest {

    @Test
    public void wrongPasswordIsRefusedTheRightOneOpensTheProtectedPageAndLogoutEndsIt() throws Exception {
        // The protected page is requested before any login, so the very first reply must already
        // be the login page.
        createUser("ann", "secret1", "ann@localhost");
        TestWebApp.Browser ann = app().browser();
        assertTrue(isLoginPage(ann.get("/members.mmpage")));

        // A refused login must show the login page again with WRONG_PASSWORD and leave member()
        // null, so nothing of the failed attempt stays in the session.
        TestWebApp.Reply refused = login(ann, "ann", "wrong");
        assertTrue(isLoginPage(refused));
        assertMessage(refused, "WRONG_PASSWORD", "Wrong password for the user ann.");
        assertNull(member(ann));

        assertSignedIn(login(ann, "ann", "secret1"));
        TestWebApp.Reply page = ann.get("/members.mmpage");
        assertTrue(page.body, page.body.contains("Signed in as <span id=\"username\">ann</span>"));
        // the MScript functions userName, userId, userInfo and hasAuthority
        assertTrue(page.body, page.body.contains("<span id=\"fn-username\">ann</span>"));
        assertTrue(page.body, page.body.contains("<span id=\"fullname\">ann Test</span>"));
        // (?s) lets the dot match line breaks, so matches() can test the whole multi-line body;
        // only a run of digits is required because the generated id is not known in advance.
        assertTrue(page.body, page.body.matches("(?s).*<span id=\"userid\">\\d+</span>.*"));
        // hasAuthority gives false because this freshly created user was given no role.
        assertTrue(page.body, page.body.contains("<span id=\"fn-isadmin\">false</span>"));

        // Logout with nextpage=/login must land on the login page, and the next request for
        // /members must again be sent to login, proving the session no longer holds the user.
        assertTrue(isLoginPage(ann.get("/Logout.doms?nextpage=/login")));
        assertTrue(isLoginPage(ann.get("/members.mmpage")));
    }

    @Test
    public void theSeededAdministratorManagesUsersRolesAndCheckPoints() throws Exception {
        // The first page must already show the seeded user, the SYS_ADM role and the USER_ADMIN
        // check point, before the test adds anything.
        TestWebApp.Browser sa = admin();
        TestWebApp.Reply page = sa.get("/admin.mmpage");
        assertTrue(page.body, page.body.contains("<tr class=\"user\" id=\"user-sa\">"));
        assertTrue(page.body, page.body.contains("SYS_ADM</a> - Administrators"));
        assertTrue(page.body, page.body.contains("<li class=\"checkpoint\">USER_ADMIN - "));

        // The order matters: the user, the role and the check point must all exist before
        // addCheckPointToRole and addRoleToUser link them, and the second createUser for the same
        // name must be refused with USER_ALREADY_EXISTS.
        assertNoMessage(command(sa, "createUser", "username", "bert", "password", "pw-b", "fullname", "Bert",
            "email", "bert@localhost"));
        assertMessage(command(sa, "createUser", "username", "bert", "password", "x", "fullname", "", "email", ""),
            "USER_ALREADY_EXISTS", "The user bert exists already.");
        assertNoMessage(command(sa, "updateUser", "username", "bert", "fullname", "Bert Brown", "email", "",
            "disabled", "false"));
        assertNoMessage(command(sa, "setRole", "rolename", "AUDITOR", "roledescr", "Auditors"));
        assertNoMessage(command(sa, "setCheckPoint", "cpname", "AUDIT", "cpdescr", "Reads the logs"));
        assertNoMessage(command(sa, "addCheckPointToRole", "rolename", "AUDITOR", "cpname", "AUDIT"));
        assertNoMessage(command(sa, "addRoleToUser", "username", "bert", "rolename", "AUDITOR"));
        // Linking a role that was never created is refused with ROLE_NOT_FOUND rather than being
        // silently ignored.
        assertMessage(command(sa, "addRoleToUser", "username", "bert", "rolename", "NOSUCHROLE"),
            "ROLE_NOT_FOUND", "There is no role NOSUCHROLE.");

        // GetDetails of the user and of the role
        page = sa.get("/admin.mmpage?username=bert");
        // The username parameter selects the details shown, which must carry the full name from
        // updateUser and the role linked above.
        assertTrue(page.body, page.body.contains("<tr class=\"user\" id=\"user-bert\">"));
        assertTrue(page.body, page.body.contains("<dd>Bert Brown</dd>"));
        assertTrue(page.body, page.body.contains("<dd class=\"role\">AUDITOR</dd>"));
        page = sa.get("/admin.mmpage?rolename=AUDITOR");
        assertTrue(page.body, page.body.contains("<dd class=\"checkpoint\">AUDIT</dd>"));
        assertTrue(page.body, page.body.contains("<li class=\"checkpoint\">AUDIT - Reads the logs</li>"));

        // the user query of UserList (StartUserQueryService), then without it again
        page = sa.get("/StartUserQueryService.doms?cmd=start&sf_name=brown&nextpage=/admin");
        // The filter value is lower case brown, while the only place it occurs for bert is his
        // full name Bert Brown, so the match must ignore case; the seeded user must drop out of
        // the list.
        assertTrue(page.body, page.body.contains("id=\"user-bert\""));
        assertFalse(page.body, page.body.contains("id=\"user-sa\""));
        // Stopping the query brings back the whole user list, seeded user included.
        page = sa.get("/StartUserQueryService.doms?cmd=stop&nextpage=/admin");
        assertTrue(page.body, page.body.contains("id=\"user-sa\""));

        // ActiveUserList: bert while signed in
        TestWebApp.Browser bert = app().browser();
        // bert signs in from his own browser; the administrator's page must list him as active
        // while that session lives and drop him right after his logout.
        assertSignedIn(login(bert, "bert", "pw-b"));
        assertTrue(sa.get("/admin.mmpage").body.contains("<li class=\"active\">bert</li>"));
        bert.get("/Logout.doms?nextpage=/login");
        assertFalse(sa.get("/admin.mmpage").body.contains("<li class=\"active\">bert</li>"));

        assertNoMessage(command(sa, "removeUser", "username", "bert"));
        assertFalse(sa.get("/admin.mmpage").body.contains("id=\"user-bert\""));
        // Once the user is removed, logging in with his old password reports USER_NOT_FOUND rather
        // than a wrong password.
        assertMessage(login(bert, "bert", "pw-b"), "USER_NOT_FOUND", "There is no user bert.");
    }

    @Test
    public void accessControlOfPageDataSourceAndProcessTemplate() throws Exception {
        TestWebApp.Browser anonymous = app().browser();
        // Without a login a page request is sent to the login page, but a command is answered with
        // the denied page.
        assertTrue(isLoginPage(anonymous.get("/admin.mmpage")));
        assertTrue(isDeniedPage(command(anonymous, "createUser", "username", "intruder1", "password", "x",
            "fullname", "", "email", "")));

        createUser("carl", "pw-c", "carl@localhost");
        TestWebApp.Browser carl = app().browser();
        assertSignedIn(login(carl, "carl", "pw-c"));
        // page: signed in without USER_ADMIN
        TestWebApp.Reply page = carl.get("/admin.mmpage");
        // The reply's toString serves as the failure message, so a wrong page shows up in full.
        assertTrue(page.toString(), isDeniedPage(page));
        assertMessage(page, "NOT_AUTHORIZED_TO_ACCESS", "Not authorized: the check point USER_ADMIN is required.");
        // data source: the user list of /members stays empty for him, not for sa
        page = carl.get("/members.mmpage");
        assertTrue(page.body, page.body.contains("id=\"nouserlist\""));
        // The same page shows the user list to the administrator, so the empty list for carl comes
        // from his missing check point and not from missing data.
        assertTrue(admin().get("/members.mmpage").body.contains("<ul id=\"users\">"));
        // process template: the command goes to its error page /denied and does nothing
        assertTrue(isDeniedPage(command(carl, "createUser", "username", "intruder2", "password", "x",
            "fullname", "", "email", "")));
        // The single substring intruder covers both intruder1 and intruder2, so neither refused
        // createUser left a user behind.
        page = admin().get("/admin.mmpage");
        assertFalse(page.body, page.body.contains("intruder"));
    }

    @Test
    public void rememberMeSignsInAgainInANewSessionUntilLogout() throws Exception {
        createUser("dora", "pw-d", "dora@localhost");
        TestWebApp.Browser dora = app().browser();
        // Ticking rememberme is what lets the user survive the loss of the session cookie below.
        assertSignedIn(login(dora, "dora", "pw-d", "rememberme", "true"));
        newSession(dora);
        assertEquals("dora", member(dora));

        // After logout, a new session must come up signed out, so logout has to end the remembered
        // sign-in as well.
        dora.get("/Logout.doms?nextpage=/login");
        newSession(dora);
        assertNull(member(dora));

        // without the box ticked nothing is kept
        TestWebApp.Browser other = app().browser();
        // Without rememberme, the same user in another browser is signed out as soon as the
        // session is gone.
        assertSignedIn(login(other, "dora", "pw-d"));
        newSession(other);
        assertNull(member(other));

        // the cookies set by a client itself sign no one in
        TestWebApp.Browser forger = app().browser();
        // Cookies set by hand with plain values that claim the seeded user must not sign anyone
        // in, so these cookies alone are not enough for a remembered sign-in.
        for (String[] c : new String[][] { { "obsara.remember.user.option.main", "true" },
                { "obsara.recent.username.main", "sa" }, { "obsara.recent.loginstatus.main", "true" } }) {
            // The path / makes each cookie go with every request to the application.
            HttpCookie cookie = new HttpCookie(c[0], c[1]);
            cookie.setPath("/");
            // Adding the cookies under the application's root address makes the store send them on
            // the next request.
            forger.cookies().add(URI.create(app().url("/")), cookie);
        }
        assertNull(member(forger));
    }

    /**
     * Drops only the JSESSIONID cookie so the next request starts a new server session while every
     * other cookie, such as those of rememberme, stays; the loop runs over a snapshot array taken
     * before the store is changed.
     */
    private static void newSession(TestWebApp.Browser browser) {
        for (HttpCookie cookie : browser.cookies().getCookies().toArray(new HttpCookie[0]))
            if (cookie.getName().equals("JSESSIONID"))
                browser.cookies().remove(null, cookie);
    }

    @Test
    public void signedAccessLinkSignsTheUserIn() throws Exception {
        createUser("emil", "pw-e", "emil@localhost");
        String link = accessLink("emil");
        assertTrue(link, link.contains("/SignIn.doms?key="));
        TestWebApp.Browser emil = app().browser();
        // The link is opened in a fresh browser that never logged in, so the sign-in can come only
        // from the key in the link.
        TestWebApp.Reply page = emil.get(path(link));
        assertTrue(page.body, page.body.contains("Signed in as <span id=\"username\">emil</span>"));
        assertEquals("emil", member(emil));
    }

    /** The access link of the user (SML GetAccessUrl), made by sa on /admin. */
    static String accessLink(String user) throws Exception {
        // The link is made by the administrator's accessUrl command, and the regex takes the href
        // of the element with id accessurl, which must come right after the id attribute; [^"]+
        // stops at the closing quote, and a page without such a link fails with its body as the
        // message.
        TestWebApp.Reply page = command(admin(), "accessUrl", "username", user);
        Matcher m = Pattern.compile("id=\"accessurl\" href=\"([^\"]+)\"").matcher(page.body);
        assertTrue(page.body, m.find());
        return m.group(1);
    }
}
