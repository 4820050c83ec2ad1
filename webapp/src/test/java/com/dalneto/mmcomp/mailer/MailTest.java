/*
 * Runs the mail commands against a GreenMail SMTP server that is started once for the class on a
 * free port. Before any test, startSmtpServer rewrites the smtpPort parameter in the deployed
 * mail.xml and waits until SystemConfig reports the new port, so the application's mail connection
 * reaches GreenMail. Each test posts the two-record form through post, waits for the expected
 * number of messages with received, and compares them through textMails, which gives one sorted
 * line per mail. The server and the application are shared by all tests, so emptyMailboxes purges
 * every mailbox before each test.
 */
package com.dalneto.mmcomp.mailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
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
 * The mail commands of the page /mail (config/mail.xml, and config/mailtest.xml of the tests for
 * the core's TextMailProcess) posted to the running web application, whose mailConnection is
 * pointed at a GreenMail SMTP server on a free port of localhost.
 */
public class MailTest {

    /**
     * Shared by every test: set in startSmtpServer and stopped in stopSmtpServer.
     */
    private static GreenMail smtp;
    private static TestWebApp app;

    @BeforeClass
    public static void startSmtpServer() throws Exception {
        // dynamicPort lets GreenMail take a free port, so a port that is already in use does not
        // stop the run.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        app = TestWebApp.get();
        // the shipped connection takes its port from the system parameter smtpPort of config/mail.xml
        String port = smtp.getSmtp().getPort() + "";
        File config = new File(app.root(), "WEB-INF/MM-INF/config/mail.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Only the exact text with port 25 is replaced. If the file holds anything else, it stays
        // unchanged and the check after the loop fails after about 30 s.
        Files.write(config.toPath(), xml.replace("<param name=\"smtpPort\">25</param>",
            "<param name=\"smtpPort\">" + port + "</param>").getBytes(StandardCharsets.UTF_8));
        // Pushing the modification time one second ahead makes the rewritten file look newer than
        // any timestamp already seen for it. The loop then polls SystemConfig up to 300 times at
        // 100 ms, about 30 s in all, until it reports the new port.
        config.setLastModified(System.currentTimeMillis() + 1000);
        for (int i = 0; i < 300 && !port.equals(SystemConfig.getParameter("smtpPort", "")); i++)
            Thread.sleep(100);
        assertEquals(port, SystemConfig.getParameter("smtpPort", ""));
    }

    @AfterClass
    public static void stopSmtpServer() {
        smtp.stop();
    }

    @Before
    public void emptyMailboxes() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
    }

    /** The form of the page /mail with two records; send is the checkbox "send in the background" (2) or null. */
    private static TestWebApp.Reply post(String cmd, String send, String email1, String email2) throws Exception {
        // A list keeps the repeated field names of the two records in order, which a map could
        // not. Ann's record gets email1 and Bob's gets email2.
        List<String> form = new ArrayList<String>(List.of("_pbinfo", "mails;1;EMAIL,NAME",
            "px_1_recstat", "", "pf_1_EMAIL", email1, "pf_1_NAME", "Ann",
            "px_1_recstat", "", "pf_1_EMAIL", email2, "pf_1_NAME", "Bob"));
        // When send is null the field is left out entirely rather than sent empty.
        if (send != null)
            form.addAll(List.of("send", send));
        return app.browser().command("/mail", cmd, form.toArray(new String[0]));
    }

    private static MimeMessage[] received(int count) throws Exception {
        // Waits up to 10 s for count messages, then asserts the exact count, so an extra mail also
        // fails the test.
        assertTrue(smtp.waitForIncomingEmail(10000, count));
        MimeMessage[] messages = smtp.getReceivedMessages();
        assertEquals(count, messages.length);
        return messages;
    }

    private static String recipient(MimeMessage msg) throws Exception {
        // Only the first TO address is read, and getAddress drops a display name such as Bob in
        // Bob <bob@localhost>.
        return ((InternetAddress) msg.getRecipients(Message.RecipientType.TO)[0]).getAddress();
    }

    /** Recipient, subject and text of each mail, sorted; each one carries info.txt. */
    private static List<String> textMails(MimeMessage[] messages) throws Exception {
        List<String> result = new ArrayList<String>();
        for (MimeMessage msg : messages) {
            // Each mail must be a two-part multipart: part 0 is the text and part 1 is the
            // attachment info.txt.
            Multipart mp = (Multipart) msg.getContent();
            assertEquals(2, mp.getCount());
            assertEquals("info.txt", mp.getBodyPart(1).getFileName());
            assertTrue(GreenMailUtil.getBody(mp.getBodyPart(1)).contains("attachment info.txt"));
            assertEquals("obsara@localhost", ((InternetAddress) msg.getFrom()[0]).getAddress());
            result.add(recipient(msg) + " | " + msg.getSubject() + " | " + mp.getBodyPart(0).getContent());
        }
        // Sorting makes the comparison independent of the order in which GreenMail received the
        // mails.
        Collections.sort(result);
        return result;
    }

    private static String mailLog() throws Exception {
        return new String(Files.readAllBytes(new File(app.root(), "WEB-INF/MM-INF/logs/mail.log").toPath()),
            StandardCharsets.UTF_8);
    }

    @Test
    public void sendSendsOneTextMailWithTheAttachmentPerRecord() throws Exception {
        TestWebApp.Reply reply = post("send", null, "ann@localhost", "Bob <bob@localhost>");

        assertTrue(reply.toString(), reply.body.contains("Mail to ann@localhost: send status 0"));
        // The address with a display name is echoed HTML-escaped in the reply, while the mail
        // itself is checked as going to bob@localhost.
        assertTrue(reply.toString(), reply.body.contains("Mail to Bob &lt;bob@localhost&gt;: send status 0"));
        assertEquals(List.of(
            "ann@localhost | Hello Ann | Dear Ann, the file info.txt comes with this mail.",
            "bob@localhost | Hello Bob | Dear Bob, the file info.txt comes with this mail."),
            textMails(received(2)));
    }

    @Test
    public void theCoreTextMailProcessSendsOneMailPerRecordToo() throws Exception {
        TestWebApp.Reply reply = post("sendcore", null, "ann@localhost", "bob@localhost");

        assertTrue(reply.toString(), reply.body.contains("Mail to bob@localhost: send status 0"));
        assertEquals(List.of(
            "ann@localhost | Core hello Ann | Dear Ann, sent by the core mailer.",
            "bob@localhost | Core hello Bob | Dear Bob, sent by the core mailer."),
            textMails(received(2)));
    }

    @Test
    public void anInvalidAddressIsReportedAndTheOtherMailStillGoes() throws Exception {
        TestWebApp.Reply reply = post("send", null, "ann at localhost", "bob@localhost");

        // The malformed address gets status 8 and the good one status 0, so one bad record does
        // not stop the others. The mail log names the rejected address and lists the delivered
        // one.
        assertTrue(reply.toString(), reply.body.contains("Mail to ann at localhost: send status 8"));
        assertTrue(reply.toString(), reply.body.contains("Mail to bob@localhost: send status 0"));
        assertEquals("bob@localhost", recipient(received(1)[0]));
        String log = mailLog();
        assertTrue(log, log.contains("INVALID ADDRESS : ann at localhost"));
        assertTrue(log, log.contains(" - bob@localhost"));
    }

    @Test
    public void queuedSendingDeliversTheSameMails() throws Exception {
        // With send set to 2 the reply is only the page again, without status lines, and received
        // waits for the mails to arrive.
        TestWebApp.Reply reply = post("send", "2", "ann@localhost", "bob@localhost");

        assertTrue(reply.toString(), reply.body.contains("<title>Mail</title>"));
        assertFalse(reply.toString(), reply.body.contains("send status"));
        assertEquals(List.of(
            "ann@localhost | Hello Ann | Dear Ann, the file info.txt comes with this mail.",
            "bob@localhost | Hello Bob | Dear Bob, the file info.txt comes with this mail."),
            textMails(received(2)));
    }

    @Test
    public void htmlMailAnswersWithItsLicenceErrorAndSendsNothing() throws Exception {
        TestWebApp.Reply reply = post("sendhtml", null, "ann@localhost", "bob@localhost");

        assertTrue(reply.toString(), reply.body.contains("<title>Process error</title>"));
        assertTrue(reply.toString(), reply.body.contains("No licence is available for mor.Mailer.Extra"));
        // Waiting one second for a first mail must time out, which shows that nothing was sent.
        assertFalse(smtp.waitForIncomingEmail(1000, 1));
    }
}
