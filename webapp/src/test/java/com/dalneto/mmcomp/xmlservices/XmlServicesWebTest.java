/*
 * Posts commands from /xmljobs, with the shop document SHOP or short texts as form fields, and
 * checks the fragments in the replies. For the XPath and templating jobs, all whitespace is
 * removed from the reply before comparing, which is why the expected strings run tags and
 * attributes together. The Base64 replies are compared whole, and the SOAP, REST and OAuth checks
 * look only for the licence message.
 */
package com.dalneto.mmcomp.xmlservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The jobs of module xmlservices in the running web application (config/xml.xml, page
 * /xmljobs), tried as a new user without any licence: XPath rows, XML templating and the Base64
 * functions work, the SOAP, REST and OAuth jobs answer with their licence error.
 */
public class XmlServicesWebTest {

    /**
     * Two orders with three items in all: a1 and b2 in order 1, c3 in order 2. The rows test
     * expects one table row per item.
     */
    private static final String SHOP = "<shop><order id=\"1\"><item sku=\"a1\"><name>apple</name><qty>3</qty></item>"
        + "<item sku=\"b2\"><name>bread</name><qty>1</qty></item></order>"
        + "<order id=\"2\"><item sku=\"c3\"><name>cheese</name><qty>2</qty></item></order></shop>";

    static TestWebApp.Reply command(String cmd, String... fields) throws Exception {
        return TestWebApp.get().browser().command("/xmljobs", cmd, fields);
    }

    @Test
    public void xpathQueryGivesOneRowPerMatchedNode() throws Exception {
        String body = command("rows", "xml", SHOP).body.replaceAll("\\s+", "");
        assertTrue(body, body.contains("<tableid=\"rows\"><tr><td>a1</td><td>apple</td><td>3</td></tr>"
            + "<tr><td>b2</td><td>bread</td><td>1</td></tr><tr><td>c3</td><td>cheese</td><td>2</td></tr></table>"));
    }

    @Test
    public void xmlTailorBuildsTheOrderFromTheTemplate() throws Exception {
        String body = command("tailor", "xml", SHOP, "customer", "Ann").body.replaceAll("\\s+", "");
        // The tailored order lists a1 and c3 but not b2.
        assertTrue(body, body.contains("<preid=\"tailored\">&lt;order&gt;&lt;customer&gt;Ann&lt;/customer&gt;&lt;linesku=\"a1\"&gt;apple&lt;/line&gt;"
            + "&lt;linesku=\"c3\"&gt;cheese&lt;/line&gt;&lt;/order&gt;</pre>"));
        // With an empty customer, the template writes a guest element instead of a customer
        // element.
        body = command("tailor", "xml", SHOP, "customer", "").body.replaceAll("\\s+", "");
        assertTrue(body, body.contains("&lt;order&gt;&lt;guest&gt;true&lt;/guest&gt;&lt;linesku=\"a1\"&gt;"));
    }

    @Test
    public void base64EncodeAndDecode() throws Exception {
        // Decoding must give back exactly the text that was encoded, umlauts included.
        assertEquals("R3LDvMOfZQ==", command("base64", "text", "Grüße").body);
        assertEquals("Grüße", command("base64Decode", "text", "R3LDvMOfZQ==").body);
    }

    @Test
    public void soapRestAndOAuthJobsAnswerWithTheirLicenceError() throws Exception {
        // Three commands and two data services must all answer with the mor.XMLServices licence
        // error.
        for (String cmd : new String[] { "soap", "rest", "oauth" }) {
            TestWebApp.Reply reply = command(cmd);
            assertTrue(reply.toString(), reply.body.contains("No licence is available for mor.XMLServices"));
        }
        for (String show : new String[] { "soapQuery", "restQuery" }) {
            TestWebApp.Reply reply = TestWebApp.get().get("/xmljobs.mmpage?show=" + show);
            assertTrue(reply.toString(), reply.body.contains("No licence is available for mor.XMLServices"));
        }
    }
}
