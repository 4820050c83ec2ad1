/*
 * Tests that HTMLMailSender.send and MailThread deliver mail entries over a real SMTP round trip.
 * Each test gets a fresh GreenMail server, a Session and a connected Transport pointing at it, and
 * an HTML MailTask with the utf-8 charset and a no-op logger. The entry helper builds the
 * MailEntry, the test hands it to the sender, and then it reads back what the server received,
 * using part to search nested multiparts. The Transport is opened before any send and closed in
 * tearDown before the server stops.
 */
package com.dalneto.mmcomp.mailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.obsara.cache.XslTransformer;
import org.obsara.log.DummyLogger;
import org.obsara.mmcomp.mailer.Attachment;
import org.obsara.mmcomp.mailer.MailEntry;
import org.obsara.mmcomp.mailer.MailLogger;
import org.obsara.mmcomp.mailer.MailTask;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * HTMLMailSender, the sender behind HTMLMailProcess's mor.Mailer.Extra licence check, against a
 * GreenMail SMTP server on a free port of localhost.
 */
public class HTMLMailSenderTest {

    private GreenMail smtp;
    private Session session;
    private Transport transport;
    private MailTask task;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // dynamicPort picks a free port, so the tests do not clash with a running mail server or
        // with each other.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", "localhost");
        // Appending "" turns the int port into the String value JavaMail reads from the
        // properties.
        props.put("mail.smtp.port", smtp.getSmtp().getPort() + "");
        session = Session.getInstance(props);
        transport = session.getTransport();
        // send is handed this already connected transport, so the tests never connect per message.
        transport.connect();
        task = new MailTask();
        task.setHtmlMail(true);
        task.setCharset("utf-8");
        task.setLogger(new DummyLogger());
        dir = Files.createTempDirectory("htmlmail").toFile();
    }

    @After
    public void tearDown() throws Exception {
        transport.close();
        smtp.stop();
    }

    /**
     * The template argument may be an XslTransformer, an HTML page File or null, matching the
     * cases below; cc and bcc are empty strings and attachs is an empty array rather than null.
     */
    private MailEntry entry(String to, Object template, String xml, String message) {
        MailEntry me = new MailEntry();
        // The sequence number shows up in the mail log as the "1 - " checked in the invalid
        // address test.
        me.seqnr = 1;
        me.from = "Obsara <obsara@localhost>";
        me.to = to;
        me.cc = "";
        me.bcc = "";
        me.subject = "Hello";
        me.message = message;
        me.xml = xml;
        me.object = template;
        me.attachs = new Attachment[0];
        return me;
    }

    /**
     * Depth-first search that returns the part itself if it has the type, otherwise the first
     * match among the body parts of a multipart, or null when nothing matches.
     */
    private static Part part(Part p, String type) throws Exception {
        if (p.isMimeType(type))
            return p;
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                Part found = part(mp.getBodyPart(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void xslTemplateIsAppliedToTheRecordXmlAndSentAsHtmlWithTextAndAttachment() throws Exception {
        File attachment = new File(dir, "info.txt");
        try (FileWriter w = new FileWriter(attachment)) {
            w.write("attached text");
        }
        XslTransformer xsl = new XslTransformer(
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='html'/>"
            + "<xsl:template match='/root'><html><body><p>Dear <b><xsl:value-of select='NAME'/></b></p></body></html></xsl:template>"
            + "</xsl:stylesheet>");
        // The XML holds an escaped ampersand, which the parser reads as "&"; the html output
        // method escapes it again, so the rendered name must carry "&amp;" as checked below.
        MailEntry me = entry("Ann <ann@localhost>", xsl, "<root><NAME>Ann &amp; Co</NAME></root>", "Dear Ann");
        me.attachs = new Attachment[] { new Attachment(attachment, "") };

        // 0 is the result the test expects when every address is accepted.
        assertEquals(0, HTMLMailSender.send(session, transport, task, me, "Foreground Mailer"));

        // The server receives mail asynchronously, so the test waits up to 5 seconds for one
        // message before reading it.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage msg = smtp.getReceivedMessages()[0];
        assertEquals("Hello", msg.getSubject());
        assertEquals("obsara@localhost", ((javax.mail.internet.InternetAddress) msg.getFrom()[0]).getAddress());
        Address[] to = msg.getRecipients(Message.RecipientType.TO);
        assertEquals("ann@localhost", ((javax.mail.internet.InternetAddress) to[0]).getAddress());
        // With an attachment the message is expected to be multipart/mixed, with the plain text
        // from message alongside the HTML.
        assertTrue(msg.isMimeType("multipart/mixed"));
        String html = (String) part(msg, "text/html").getContent();
        assertTrue(html, html.contains("Dear <b>Ann &amp; Co</b>"));
        assertEquals("Dear Ann", part(msg, "text/plain").getContent());
        // The attachment is expected as the second top-level body part, named after its file.
        Part att = ((Multipart) msg.getContent()).getBodyPart(1);
        assertEquals("info.txt", att.getFileName());
    }

    @Test
    public void htmlPageFileIsSentAsItIs() throws Exception {
        File page = new File(dir, "greeting.html");
        try (FileWriter w = new FileWriter(page)) {
            w.write("<html><body><h1>Greeting</h1></body></html>");
        }

        // With a page File and a null message, the entry carries no plain text and no attachment.
        assertEquals(0, HTMLMailSender.send(session, transport, task, entry("bob@localhost", page, "<root/>", null), "Thread-1"));

        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage msg = smtp.getReceivedMessages()[0];
        // The page is expected as the whole message body with type text/html, not wrapped in a
        // multipart; the content type serves as the failure message.
        assertTrue(msg.getContentType(), msg.isMimeType("text/html"));
        assertTrue(((String) msg.getContent()).contains("<h1>Greeting</h1>"));
    }

    @Test
    public void invalidAddressIsLoggedAndTheValidOneStillReceives() throws Exception {
        File log = new File(dir, "logs/mail.log");
        // The log file sits in a subfolder that does not exist yet.
        task.setMailLogger(new MailLogger(log));

        // One of the two addresses cannot be parsed; the test expects 4 as the result, while the
        // valid address is still sent.
        assertEquals(4, HTMLMailSender.send(session, transport, task,
            entry("bob@localhost, not an address", null, "<root/>", "<p>hi</p>"), "Foreground Mailer"));

        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        assertEquals(1, smtp.getReceivedMessages().length);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("1 - bob@localhost"));
        // (?s) lets .* span the lines of the log, and " +" allows any padding after the colon.
        assertTrue(text, text.matches("(?s).*INVALID ADDRESS : +not an address.*"));
    }

    @Test
    public void aMailThatFailsDoesNotStopTheThreadFromSendingTheNextOne() throws Exception {
        // The template File does not exist, so this first entry fails.
        task.addEntry(entry("ann@localhost", new File(dir, "missing.html"), "<root/>", null));
        task.addEntry(entry("bob@localhost", null, "<root/>", "<p>hi</p>"));
        // Marks the entry list as complete, so the thread knows no more entries follow.
        task.setEntriesComplete();

        // The constructor alone is expected to start sending; nothing else is called on the
        // thread.
        new MailThread(session, "Thread-1", task);

        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        Address[] to = smtp.getReceivedMessages()[0].getRecipients(Message.RecipientType.TO);
        // The only message received goes to the second entry's address, so the failure of the
        // first did not end the thread.
        assertEquals("bob@localhost", ((javax.mail.internet.InternetAddress) to[0]).getAddress());
    }
}
