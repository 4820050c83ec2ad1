/*
 * Checks the login and access rules by driving the application with separate browsers, through the
 * helpers statically imported from Steps. Each test creates users under names of its own.
 * Failed-login counting is checked through the message id and text shown in the login reply.
 * Access checks compare which page each browser gets back: the sign-in page, the denied page or
 * the real page. member tells which user, if any, a browser is signed in as.
 */
package org.obsara.mmcomp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.obsara.mmcomp.security.Steps.*;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The rules the sign-in and access control rest on: failed-login counting and suspension
 * (fla.maxtry 3), the check point forms, the signed access key and the quoting of values in the
 * broker's SQL.
 */
public class SecurityRulesTest {

    @Test
    public void thirdWrongPasswordSuspendsTheUserEvenForTheRightOne() throws Exception {
        // Three wrong passwords in a row reach the limit. The first answers WRONG_PASSWORD, the
        // second warns that the next try is the last, and the third suspends the account.
        createUser("gina", "pw-g", "gina@localhost");
        TestWebApp.Browser b = app().browser();
        assertMessage(login(b, "gina", "x"), "WRONG_PASSWORD", "Wrong password for the user gina.");
        assertMessage(login(b, "gina", "x"), "LAST_TRY_BEFORE_SUSPENSION",
            "Wrong password. One more wrong password suspends the account for a while.");
        assertMessage(login(b, "gina", "x"), "USER_SUSPENDED",
            "Too many wrong passwords: the account is suspended for 5 minutes.");
        // Once the account is suspended, even the right password gets the same message and opens
        // no session.
        assertMessage(login(b, "gina", "pw-g"), "USER_SUSPENDED",
            "Too many wrong passwords: the account is suspended for 5 minutes.");
        assertNull(member(b));
        // counted per user
        createUser("hans", "pw-h", "hans@localhost");
        assertSignedIn(login(app().browser(), "hans", "pw-h"));
    }

    @Test
    public void aGoodLoginClearsTheCountOfWrongPasswords() throws Exception {
        createUser("ines", "pw-i", "ines@localhost");
        TestWebApp.Browser b = app().browser();
        // One wrong try, then a second wrong try that brings the last-try warning.
        login(b, "ines", "x");
        assertMessage(login(b, "ines", "x"), "LAST_TRY_BEFORE_SUSPENSION",
            "Wrong password. One more wrong password suspends the account for a while.");
        assertSignedIn(login(b, "ines", "pw-i"));
        // After logging out, a new wrong password gets the first-try message again, which shows
        // that the good login reset the count.
        b.get("/Logout.doms?nextpage=/login");
        assertMessage(login(b, "ines", "x"), "WRONG_PASSWORD", "Wrong password for the user ines.");
    }

    @Test
    public void aLoginWithoutPasswordIsRefused() throws Exception {
        createUser("jan", "pw-j", "jan@localhost");
        TestWebApp.Browser b = app().browser();
        // The form leaves out the password field entirely instead of sending it empty.
        TestWebApp.Reply reply = b.post("/ProcessManager.doms", "_cmd", "login", "_originpage", "/login",
            "username", "jan");
        assertMessage(reply, "WRONG_PASSWORD", "Wrong password for the user jan.");
        assertNull(member(b));
    }

    @Test
    public void quotesInTheUserNameStayInsideTheValue() throws Exception {
        TestWebApp.Browser b = app().browser();
        // The quotes must stay part of the name value. The lookup therefore finds no such user
        // instead of matching every row, and no session opens.
        assertMessage(login(b, "sa' OR '1'='1", "mmsa"), "USER_NOT_FOUND", "There is no user sa' OR '1'='1.");
        assertNull(member(b));
    }

    @Test
    public void checkPointFormsLoggedInRoleAndName() throws Exception {
        // setRole and addCheckPointToRole are commands of /admin, so they are sent through sa's
        // browser.
        TestWebApp.Browser sa = admin();
        assertNoMessage(command(sa, "setRole", "rolename", "EDITOR", "roledescr", "Editors"));
        createUser("kim", "pw-k", "kim@localhost");
        createUser("lea", "pw-l", "lea@localhost", "EDITOR");
        TestWebApp.Browser kim = app().browser();
        TestWebApp.Browser lea = app().browser();

        // IS_LOGGED_IN (/members)
        assertTrue(isLoginPage(kim.get("/members.mmpage")));
        assertSignedIn(login(kim, "kim", "pw-k"));
        assertSignedIn(login(lea, "lea", "pw-l"));
        assertEquals("kim", member(kim));

        // IS_<role> (/sectest/editors, a page of the tests): the role EDITOR
        assertTrue(isDeniedPage(kim.get("/sectest.editors.mmpage")));
        assertTrue(lea.get("/sectest.editors.mmpage").body.contains("<h1>Editors</h1>"));

        // a check point name (/admin: USER_ADMIN), granted through a role of the user
        assertTrue(isDeniedPage(lea.get("/admin.mmpage")));
        // Giving USER_ADMIN to the EDITOR role takes effect on lea's next request, without signing
        // in again.
        assertNoMessage(command(sa, "addCheckPointToRole", "rolename", "EDITOR", "cpname", "USER_ADMIN"));
        assertTrue(lea.get("/admin.mmpage").body.contains("<h1>Administration</h1>"));
        assertTrue(isDeniedPage(kim.get("/admin.mmpage")));
    }

    @Test
    public void anAlteredAccessKeyIsRefused() throws Exception {
        createUser("max", "pw-m", "max@localhost");
        String link = path(SecurityWebTest.accessLink("max"));
        // "key=" is four characters long, so adding 10 to its index lands on the seventh character
        // of the key value. The key must therefore have at least seven characters.
        int at = link.indexOf("key=") + 10;
        char digit = link.charAt(at);
        // Replaces that character with 0, or with 1 if it already is 0, so the link differs from
        // the signed one in exactly one character.
        String altered = link.substring(0, at) + (digit == '0' ? '1' : '0') + link.substring(at + 1);

        TestWebApp.Browser b = app().browser();
        TestWebApp.Reply reply = b.get(altered);
        assertTrue(reply.body, !reply.body.contains("Signed in as"));
        assertNull(member(b));
        // The unaltered link still signs max in, so the refusal came from the changed character
        // alone.
        assertEquals("max", member(signIn(link)));
    }

    /**
     * Opens the path in a new browser, so its session starts with no user signed in.
     */
    private static TestWebApp.Browser signIn(String path) throws Exception {
        TestWebApp.Browser b = app().browser();
        b.get(path);
        return b;
    }
}
