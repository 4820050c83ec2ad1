/*
 * Exercises ADOM handling on the /adom page by sending commands through ProcessManager.doms,
 * ADOMInsert.doms and the utility services, and reading back the lists the page renders. The list
 * helper cuts one <ul> out by its id and strips all whitespace, so expectations are written
 * without spaces (hence ulid) and without the closing tag, and an absent list yields an empty
 * string. Steps that must share session data run in one browser. The utility-service test edits
 * sysinfo.xml of the running application, waits for the change to take effect, and restores the
 * shipped file in finally so that later tests again find the services disabled.
 */
package org.obsara.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * ADOM work on the page /adom (config/pages/adom.xml): AMLProcess, ADOMQueryProcess with its
 * output into an ADOM and into a memory block, steps over a MemoryProcessBlock and an
 * ADOMProcessBlock, ADOMInsertService, and the utility services behind enabledUtilityServices.
 */
public class AdomTest {

    /**
     * The exact body each utility service answers with while it is not enabled.
     */
    private static final String DISABLED = "<html><body><h2>Service is disabled!</h2></body></html>";

    /**
     * The cut starts at the opening tag and ends just before </ul>; removing whitespace also turns
     * <ul id into ulid, so <ul id="cart"> holding pear gives <ulid="cart"><li>pear</li>.
     */
    private static String list(String body, String id) {
        int start = body.indexOf("<ul id=\"" + id + "\">");
        if (start < 0)
            return "";
        return body.substring(start, body.indexOf("</ul>", start)).replaceAll("\\s+", "");
    }

    @Test
    public void amlProcessInsertsIntoTheSessionAdom() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=add&name=pear");
        // Both adds run in one browser, so the second reply shows both items in the order they
        // were added.
        String body = browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=add&name=plum").body;
        assertEquals(body, "<ulid=\"cart\"><li>pear</li><li>plum</li>", list(body, "cart"));
        // A request outside that browser sees an empty cart, so the ADOM belongs to the session
        // that filled it.
        assertEquals("", list(TestWebApp.get().get("/adom.mmpage").body, "cart"));
    }

    @Test
    public void adomQueryProcessFeedsAnAdomAMemoryBlockAndAnAdomBlock() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=add&name=pear");
        browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=add&name=plum");
        String body = browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=copy").body;
        assertEquals(body, "<ulid=\"copy\"><li>pear</li><li>plum</li>", list(body, "copy"));
        // a step per record of the memory block cartBlock
        assertEquals(body, "<ulid=\"names\"><li>pear</li><li>plum</li>", list(body, "names"));
        // a step per child of the ADOM copy: its items and the counter node incr between them
        assertEquals(body, "<ulid=\"ids\"><li>pear</li><li></li><li>plum</li>", list(body, "ids"));
    }

    @Test
    public void adomInsertServiceAddsThePostedFieldsAsAnItem() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        browser.get("/ADOMInsert.doms?adom=cart&f_NAME=lemon&nextpage=/adom");
        String body = browser.get("/ADOMInsert.doms?adom=cart&f_NAME=lime&nextpage=/adom").body;
        assertEquals(body, "<ulid=\"cart\"><li>lemon</li><li>lime</li>", list(body, "cart"));
        // Without a nextpage parameter the service answers with NEXTPAGE_PARAMETER_MISSING instead
        // of showing a page.
        assertTrue(browser.get("/ADOMInsert.doms?adom=cart&f_NAME=x").body.contains("NEXTPAGE_PARAMETER_MISSING"));
    }

    @Test
    public void utilityServicesAnswerDisabledUntilEnabledInSysinfo() throws Exception {
        TestWebApp app = TestWebApp.get();
        TestWebApp.Browser browser = app.browser();
        // The cart is filled first so that SetADOM and ClearADOM later have content to change.
        browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=add&name=pear");
        assertEquals(DISABLED, browser.get("/MS.doms").body);
        assertEquals(DISABLED, browser.get("/SetADOM.doms?s:cart.note=hi&nextpage=/adom").body);
        assertEquals(DISABLED, browser.get("/ClearADOM.doms?adom=cart&nextpage=/adom").body);
        assertEquals(DISABLED, browser.get("/SetAttribute.doms?XSLTEnabled=true&nextpage=/index").body);
        assertEquals(DISABLED, browser.get("/Debug.doms?insertItem=on").body);

        File sysinfo = new File(app.root(), "WEB-INF/MM-INF/config/sysinfo.xml");
        String shipped = LiveConfig.read(sysinfo);
        // The parameter is added just before the closing tag and names the five services,
        // separated by spaces, that the calls below use.
        LiveConfig.write(sysinfo, shipped.replace("</systemParameters>",
                "<param name=\"enabledUtilityServices\">MS SetADOM ClearADOM SetAttribute Debug</param></systemParameters>"));
        try {
            // The new setting takes effect only after a reload, so await polls until MS.doms stops
            // answering as disabled.
            assertTrue(LiveConfig.await(() -> !browser.get("/MS.doms").body.equals(DISABLED)));
            assertTrue(browser.get("/MS.doms").body.contains("<td width='120'>Used Memory</td>"));
            assertEquals("<html><body>Debug level of 'insertItem' set to 3</body></html>",
                browser.get("/Debug.doms?insertItem=on").body.trim());

            String body = browser.get("/SetADOM.doms?s:cart.note=hi&nextpage=/adom").body;
            assertTrue(body, body.contains("<p id=\"note\">hi</p>"));
            // The cart still holds only pear, so SetADOM set the note without adding an item.
            assertEquals(body, "<ulid=\"cart\"><li>pear</li>", list(body, "cart"));

            body = browser.get("/ClearADOM.doms?adom=cart&nextpage=/adom").body;
            assertFalse(body, body.contains("<ul id=\"cart\">"));

            // the session attribute XSLTEnabled makes pages go to the browser as XML with their XSL
            TestWebApp.Reply reply = browser.get("/SetAttribute.doms?XSLTEnabled=true&nextpage=/index");
            assertTrue(reply.toString(), reply.contentType.startsWith("text/xml"));
            assertTrue(reply.toString(), reply.body.contains("<?xml-stylesheet type=\"text/xsl\" href=\"/index.xsl?"));
        }
        finally {
            // Writing the shipped text back and waiting until MS.doms is disabled again keeps the
            // edit from leaking into other tests, even when an assertion above failed.
            LiveConfig.write(sysinfo, shipped);
            assertTrue(LiveConfig.await(() -> app.get("/MS.doms").body.equals(DISABLED)));
        }
    }
}
