/*
 * Posts commands from the page /xmljobs and checks the fragments the wizard jobs write into the
 * reply. The XML tests run each job on the same document given three ways (as a path, as a URL and
 * as its text) and expect the same result every time. Whitespace in those replies is collapsed to
 * single spaces before comparing, so the layout of the reply does not matter.
 */
package com.dalneto.mmcomp.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The jobs of module wizards in the running web application (config/xml.xml, page /xmljobs),
 * tried as a new user without any licence.
 */
public class WizardsWebTest {

    /**
     * Posts cmd from /xmljobs with fields as alternating names and values.
     */
    static TestWebApp.Reply command(String cmd, String... fields) throws Exception {
        return TestWebApp.get().browser().command("/xmljobs", cmd, fields);
    }

    @Test
    public void connectionTestReportsSuccessOfAppdbAndTheFailureOfAWrongUrl() throws Exception {
        // appdb is open already, as for any user of the application (the page /items reads it)
        TestWebApp.get().get("/items.mmpage");
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes, and INIT runs the script when a connection is opened.
        String appdb = "jdbc:h2:mem:appdb;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/appdb.sql'";
        String body = command("connTest", "driver", "org.h2.Driver", "dburl", appdb, "user", "sa", "password", "").body;
        assertTrue(body, body.contains("<p id=\"connTest\">Connection successful</p>"));
        // The unknown scheme h2x means DriverManager finds no driver, and the job shows that
        // message.
        body = command("connTest", "driver", "org.h2.Driver", "dburl", "jdbc:h2x:mem:appdb", "user", "sa", "password", "").body;
        assertTrue(body, body.contains("<p id=\"connTest\">No suitable driver found for jdbc:h2x:mem:appdb</p>"));
    }

    @Test
    public void containerNodesOfXmlFromAFileAUrlAndText() throws Exception {
        TestWebApp app = TestWebApp.get();
        // Source type 1 is a path, 2 a URL and 3 the XML text itself, here fetched from that same
        // URL.
        String[][] sources = { { "1", "xml/shop.xml" }, { "2", app.url("/xml/shop.xml") },
            { "3", app.get("/xml/shop.xml").body } };
        for (String[] source : sources) {
            String body = command("containers", "sourceType", source[0], "source", source[1]).body.replaceAll("\\s+", " ");
            // Each container is a node with its key attribute. parent holds the id of the
            // enclosing container, or 0 for the top one.
            assertTrue(body, body.contains("<ul id=\"containers\"> <li id=\"1\" parent=\"0\">/shop @name</li> "
                + "<li id=\"2\" parent=\"1\">/shop/order @id</li> <li id=\"3\" parent=\"2\">/shop/order/item @sku</li> </ul>"));
        }
    }

    @Test
    public void xpathResultNodesOfXmlFromAFileAUrlAndText() throws Exception {
        TestWebApp app = TestWebApp.get();
        String[][] sources = { { "1", "xml/shop.xml" }, { "2", app.url("/xml/shop.xml") },
            { "3", app.get("/xml/shop.xml").body } };
        for (String[] source : sources) {
            String body = command("xpathNodes", "sourceType", source[0], "source", source[1], "xpath", "/shop/order").body.replaceAll("\\s+", " ");
            assertTrue(body, body.contains("<ul id=\"xpathNodes\"> <li>order @id</li> <li>order/item @sku</li> "
                + "<li>order/item/name</li> <li>order/item/qty</li> </ul>"));
        }
    }

    @Test
    public void formatterIndentsTheXml() throws Exception {
        String body = command("format", "xml", "<shop><order id=\"1\"><item>apple</item></order></shop>").body;
        assertTrue(body, body.contains("<pre id=\"formatted\">&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;&lt;shop&gt;\n  &lt;order id=\"1\"&gt;\n    &lt;item&gt;apple&lt;/item&gt;\n  &lt;/order&gt;\n&lt;/shop&gt;"));
    }

    @Test
    public void writeResponseAnswersWithTheTextAsPlainText() throws Exception {
        TestWebApp.Reply reply = command("write", "text", "Grüße <b>");
        // Spaces and case are ignored, so text/plain; charset=UTF-8 also matches. The text with
        // umlauts and the tag must come back unescaped.
        assertEquals(reply.toString(), "text/plain;charset=utf-8", reply.contentType.replace(" ", "").toLowerCase());
        assertEquals("Grüße <b>", reply.body);
    }

    @Test
    public void uniqueIdAnswersAnUpperCaseHexId() throws Exception {
        // A non-negative hash prints 1 to 8 digits, while a negative one such as -1 prints sixteen
        // F's.
        TestWebApp.Reply reply = command("uniqueId", "text", "order");
        // the hash is an int widened to long: a negative one gives 16 digits starting with FFFFFFFF
        assertTrue(reply.toString(), reply.body.matches("[0-9A-F]{1,8}|FFFFFFFF[0-9A-F]{8}"));
    }

    @Test
    public void metadataDataServiceAnswersWithItsLicenceError() throws Exception {
        TestWebApp.Reply reply = TestWebApp.get().get("/xmljobs.mmpage?show=metadata");
        assertTrue(reply.toString(), reply.body.contains("No licence is available for Wizards.DB"));
    }
}
