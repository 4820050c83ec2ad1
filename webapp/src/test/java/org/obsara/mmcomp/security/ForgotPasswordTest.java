/*
 * Runs the forgot-password flow of the test web application against a GreenMail SMTP server. The
 * server starts once on a free port, its port is written into the running copy's mail.xml, and the
 * test waits until SystemConfig reports it; 25 is written back afterwards. Mailboxes are emptied
 * before each test, so the first received message belongs to that test. One test follows the
 * mailed link, checks that the link session cannot grant itself a role, resets the password and
 * signs in with the new one. The other checks that the link for the root user "sa" cannot change
 * its password.
 */
package org.obsara.mmcomp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.obsara.mmcomp.security.Steps.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.TestWebApp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The "forgot password" mail of the security domain (SML SendResetPasswordMail from the page
 * /forgot) to a GreenMail SMTP server on a free port of localhost, and the link in it.
 */
public class ForgotPasswordTest {

    private static GreenMail smtp;

    @BeforeClass
    public static void startSmtpServer() throws Exception {
        // A dynamic port avoids clashing with anything already listening on a fixed one.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // Passed as text because setSmtpPort compares it with SystemConfig's string value.
        setSmtpPort(smtp.getSmtp().getPort() + "");
    }

    @AfterClass
    public static void stopSmtpServer() throws Exception {
        // Writes 25 back into the copy's mail.xml once all tests of the class have run.
        setSmtpPort("25");
        smtp.stop();
    }

    @Before
    public void emptyTheMailboxes() throws Exception {
        // Both tests read getReceivedMessages()[0], so earlier mail must not be left behind.
        smtp.purgeEmailFromAllMailboxes();
    }

    /** fpmail.smtp.port is the system parameter smtpPort of config/mail.xml of the running copy. */
    private static void setSmtpPort(String port) throws Exception {
        File config = new File(app().root(), "WEB-INF/MM-INF/config/mail.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Replaces the first smtpPort parameter holding digits; if none matches, the file stays as
        // it was and the assertion below fails.
        Files.write(config.toPath(), xml.replaceFirst("<param name=\"smtpPort\">\\d+</param>",
            "<param name=\"smtpPort\">" + port + "</param>").getBytes(StandardCharsets.UTF_8));
        // Setting the time a second ahead makes sure the rewrite reads as newer even when it falls
        // in the same timestamp step as the last change.
        config.setLastModified(System.currentTimeMillis() + 1000);
        // Waits up to 300 × 100 ms = 30 s for the configuration to be reloaded.
        for (int i = 0; i < 300 && !port.equals(SystemConfig.getParameter("smtpPort", "")); i++)
            Thread.sleep(100);
        assertEquals(port, SystemConfig.getParameter("smtpPort", ""));
    }

    @Test
    public void theResetMailCarriesALinkToChooseANewPassword() throws Exception {
        createUser("fred", "old-pw", "fred@localhost");
        TestWebApp.Browser fred = app().browser();
        TestWebApp.Reply sent = fred.post("/ProcessManager.doms", "_cmd", "send", "_originpage", "/forgot",
            "username", "fred");
        // A successful send answers with a redirect; the reply text is shown if the status
        // differs.
        assertEquals(sent.toString(), 302, sent.status);
        assertTrue(fred.get(path(sent.location)).body.contains("id=\"sent\""));

        // Waits up to 10 s for exactly one mail to arrive.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("fred@localhost", mail.getAllRecipients()[0].toString());
        assertEquals("Your password", mail.getSubject());
        // Takes the first http URL in the body as the reset link.
        Matcher link = Pattern.compile("http://\\S+").matcher(GreenMailUtil.getBody(mail));
        assertTrue(GreenMailUtil.getBody(mail), link.find());

        TestWebApp.Reply page = fred.get(path(link.group()));
        assertTrue(page.body, page.body.contains("<h1>Choose a new password</h1>"));
        // the session of the link skips the access control of process templates
        // (temporary.loggedin): the SML processes of /admin check USER_ADMIN themselves
        assertTrue(isDeniedPage(command(fred, "addRoleToUser", "username", "fred", "rolename", "SYS_ADM")));
        // The administrator's view of fred shows no SYS_ADM role, so the refused command changed
        // nothing.
        assertFalse(admin().get("/admin.mmpage?username=fred").body.contains("<dd class=\"role\">SYS_ADM</dd>"));
        TestWebApp.Reply saved = fred.post("/ProcessManager.doms", "_cmd", "reset", "_originpage", "/resetpassword",
            "newpassword", "new-pw", "newpassword2", "new-pw");
        assertEquals(saved.toString(), 302, saved.status);
        // the link signed him in for that page only
        assertEquals(null, member(fred));
        assertMessage(login(fred, "fred", "old-pw"), "WRONG_PASSWORD", "Wrong password for the user fred.");
        assertSignedIn(login(fred, "fred", "new-pw"));
    }

    @Test
    public void theResetLinkOfTheRootUserDoesNotChangeItsPassword() throws Exception {
        // The root user needs an email address before a reset mail can be sent to it.
        assertNoMessage(command(admin(), "updateUser", "username", "sa", "fullname", "Administrator",
            "email", "sa@localhost", "disabled", "false"));
        TestWebApp.Browser b = app().browser();
        b.post("/ProcessManager.doms", "_cmd", "send", "_originpage", "/forgot", "username", "sa");
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        Matcher link = Pattern.compile("http://\\S+").matcher(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]));
        assertTrue(link.find());
        b.get(path(link.group()));
        assertMessage(b.post("/ProcessManager.doms", "_cmd", "reset", "_originpage", "/resetpassword",
            "newpassword", "new-pw", "newpassword2", "new-pw"), "CANNOT_CHANGE_ROOT_PASSWORD",
            "Only the root user can change the root user's password.");
        // The original root password still works, so the reset changed nothing.
        assertSignedIn(login(app().browser(), "sa", "mmsa"));
    }
}
