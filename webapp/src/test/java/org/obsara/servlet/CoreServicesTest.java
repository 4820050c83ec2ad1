/*
 * Checks the services that need no database by requesting pages of the shared test web application
 * and reading back single values from the HTML, the console or files written under its root. The
 * text helper reads the content of one <p> by id and gives null when it is absent. Several tests
 * depend on session state, so a setup request and the check run in one browser. Tests that change
 * configuration at run time edit a file under WEB-INF/MM-INF, wait with LiveConfig.await until the
 * running application shows the change, and undo it in finally.
 */
package org.obsara.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Data sources without a database (config/datasources.xml, page /datasources), the page table,
 * the debug aids, the .jsp addresses, .mmzip deployment and configuration changes at run time.
 */
public class CoreServicesTest {

    /**
     * The offset 9 is the 7 characters of <p id=" plus the 2 of the closing ">, so for the id rows
     * the result starts right after <p id="rows"> and ends before </p>.
     */
    private static String text(String body, String id) {
        int start = body.indexOf("<p id=\"" + id + "\">");
        return start < 0 ? null : body.substring(start + id.length() + 9, body.indexOf("</p>", start));
    }

    @Test
    public void dataSourceTemplateBuildsTheAdomWithAProcessTemplate() throws Exception {
        // Whitespace is removed so the comparison ignores the layout of the generated markup.
        String body = TestWebApp.get().get("/ajax.mmpage").body.replaceAll("\\s+", "");
        assertTrue(body, body.contains("<ulmo:type=\"RefreshableArea\"mo:name=\"fruits\"><li>apple</li><li>banana</li></ul>"));
    }

    @Test
    public void emptyNodesDataServiceGivesNodeAmountEmptyItemsKeptInTheSession() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        // Both requests run in one browser and both show 2 rows, so the empty rows built from the
        // first count are kept in the session and count=5 does not rebuild them.
        assertEquals("2 empty rows", text(browser.get("/datasources.mmpage?count=2").body, "emptyRows"));
        assertEquals("2 empty rows", text(browser.get("/datasources.mmpage?count=5").body, "emptyRows"));
    }

    @Test
    public void dataSourceRefreshProcessRebuildsTheSessionDataSource() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        browser.get("/datasources.mmpage?count=1");
        // Unlike a plain page request, the refresh process rebuilds the session data source with
        // the new count.
        String body = browser.get("/ProcessManager.doms?_originpage=/datasources&_cmd=refresh&count=4").body;
        assertEquals(body, "4 empty rows", text(body, "emptyRows"));
    }

    @Test
    public void invokeDataSourceProcessBuildsTheDataSourceIntoTheNamedAdom() throws Exception {
        TestWebApp.Browser browser = TestWebApp.get().browser();
        // Before the invoke process runs, the named ADOM holds no rows.
        assertEquals("0 rows", text(browser.get("/datasources.mmpage?count=1").body, "rows"));
        String body = browser.get("/ProcessManager.doms?_originpage=/datasources&_cmd=invoke&count=3").body;
        assertEquals(body, "3 rows", text(body, "rows"));
    }

    @Test
    public void systemResourcesDataServiceGivesTheSystemTexts() throws Exception {
        String body = TestWebApp.get().get("/datasources.mmpage?count=1").body;
        // The system text comes back raw, with its %0 placeholder left unfilled.
        assertEquals(body, "Page %0 not found.", text(body, "PAGE_NOT_FOUND"));
    }

    @Test
    public void pageNameTableProcessLetsAPageBeOpenedByItsId() throws Exception {
        TestWebApp app = TestWebApp.get();
        // The pagetable command must run before display.doms can open the page under the id
        // fruits.
        String body = app.get("/ProcessManager.doms?_originpage=/datasources&_cmd=pagetable").body;
        assertTrue(body, body.contains("<h1>Data sources</h1>"));
        assertTrue(app.get("/display.doms?pg=fruits").body.contains("<h1>External XML</h1>"));
    }

    @Test
    public void pgdebugPrintsThePageGenerationOnTheConsole() throws Exception {
        TestWebApp app = TestWebApp.get();
        // System.out is replaced only around the request and restored in finally, so the
        // assertions run with the real console back in place even when the request throws; the
        // capturing stream flushes on every println.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            app.get("/ajax.mmpage?_pgdebug=1");
        }
        finally {
            System.setOut(out);
        }
        assertTrue(console.toString(), console.toString().contains("In _generate. page=ajax"));
        assertTrue(console.toString(), console.toString().contains("ADOM Name: fruits"));
    }

    @Test
    public void debugVarsAndPageXmlDumpsFollowTheDebugConfig() throws Exception {
        TestWebApp app = TestWebApp.get();
        File config = new File(app.root(), "WEB-INF/MM-INF/config/debug.xml");
        File dump = new File(app.root(), "WEB-INF/MM-INF/pageXml/ajax.xml");
        String shipped = LiveConfig.read(config);
        // With the shipped settings neither the debug markup nor the page XML dump appears, even
        // with _wxml=1.
        assertFalse(app.get("/ajax.mmpage?_wxml=1&name=Wes").body.contains("class='dbg"));
        assertFalse(dump.exists());

        // Every >false< in the debug config becomes >true<, so all flags written that way are
        // switched on at once.
        LiveConfig.write(config, shipped.replace(">false<", ">true<"));
        try {
            assertTrue(LiveConfig.await(() -> app.get("/ajax.mmpage?name=Wes").body.contains("class='dbg")));
            // _debug=false turns the debug markup off for a single request even while the config
            // has it on.
            assertFalse(app.get("/ajax.mmpage?name=Wes&_debug=false").body.contains("class='dbg"));
            app.get("/ajax.mmpage?_wxml=1&name=Wes");
            // The dump holds the page XML with the request parameter name set to Wes.
            assertTrue(LiveConfig.read(dump).contains("<name>Wes</name>"));
        }
        finally {
            LiveConfig.write(config, shipped);
            assertTrue(LiveConfig.await(() -> !app.get("/ajax.mmpage").body.contains("class='dbg")));
        }
    }

    @Test
    public void jspFilterForwardsDomsJspAndMmpageJspAddresses() throws Exception {
        TestWebApp app = TestWebApp.get();
        // The .jsp suffix is forwarded to the address without it, so the page and the RefreshAreas
        // service answer as usual.
        assertTrue(app.get("/ajax.mmpage.jsp?name=Jo").body.contains("Hello Jo!"));
        assertTrue(app.get("/RefreshAreas.doms.jsp?_originpage=/ajax&_cfg=greeting&name=Jo").body.contains(">Hello Jo!</div>"));
    }

    @Test
    public void mmzipDroppedIntoMmzipsIsDeployedIntoTheWebRoot() throws Exception {
        TestWebApp app = TestWebApp.get();
        File zip = new File(app.root(), "WEB-INF/MM-INF/mmzips/zipped.mmzip");
        zip.getParentFile().mkdirs();
        // The archive is written under a .part name and only renamed at the end, so the .mmzip
        // name never refers to a half-written file.
        File partial = new File(zip.getPath() + ".part");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(partial))) {
            // The stylesheet sits at the archive root and the page config under WEB-INF, both
            // unpacked into the web root.
            out.putNextEntry(new ZipEntry("zipped.xsl"));
            out.write(("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                    + "<xsl:template match=\"/root\"><html><body><h1>Zipped page</h1></body></html></xsl:template>"
                    + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("WEB-INF/MM-INF/config/pages/zipped.xml"));
            out.write("<root><encoding>utf-8</encoding></root>".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(partial.renameTo(zip));
        assertTrue(LiveConfig.await(() -> app.get("/zipped.mmpage").body.contains("<h1>Zipped page</h1>")));
        // The .unzip.history file next to the archive shows that it was unpacked.
        assertTrue(new File(zip.getPath() + ".unzip.history").exists());
    }

    @Test
    public void configChangesArePickedUpWithoutARestart() throws Exception {
        TestWebApp app = TestWebApp.get();
        File config = new File(app.root(), "WEB-INF/MM-INF/config/reloadtest.xml");
        // Before the file exists the name Reloaded is unknown and is answered with
        // ACTION_SERVICE_MISSING.
        assertTrue(app.get("/Reloaded.doms?unit=on").body.contains("id=\"ACTION_SERVICE_MISSING\""));
        // a unit based on another one inherits its nodes; a disabled unit is left out
        LiveConfig.write(config, "<root><actionService name=\"Reloaded\" basedon=\"Debug\"/>"
                + "<actionService name=\"Off\" disabled=\"true\"><class>org.obsara.utilityservices.Debug</class></actionService></root>");
        try {
            // Reloaded has no class of its own, so the disabled answer comes from what it took
            // over from Debug, which is not enabled in sysinfo.
            assertTrue(LiveConfig.await(() -> app.get("/Reloaded.doms?unit=on").body.contains("Service is disabled!")));
            assertTrue(app.get("/Off.doms?unit=on").body.contains("id=\"ACTION_SERVICE_MISSING\""));

            // Marking the inheriting unit itself disabled removes it as well.
            LiveConfig.write(config, "<root><actionService name=\"Reloaded\" basedon=\"Debug\" disabled=\"true\"/></root>");
            assertTrue(LiveConfig.await(() -> app.get("/Reloaded.doms?unit=on").body.contains("id=\"ACTION_SERVICE_MISSING\"")));
        }
        finally {
            // Only the file is deleted here, with no wait for the application to drop the unit.
            config.delete();
        }
    }
}
