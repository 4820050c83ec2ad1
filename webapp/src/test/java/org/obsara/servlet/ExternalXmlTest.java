package org.obsara.servlet;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * ExternalXmlDataService and ExternalXmlProcess (config/externalxml.xml) on the page
 * /externalxml, reading a file of WEB-INF/xml and /xml/fruits.xml of the same application
 * over HTTP.
 */
public class ExternalXmlTest {

    private static String page() throws Exception {
        // Whitespace is removed, so expected text reads "<fruitcolor=".
        return TestWebApp.get().get("/externalxml.mmpage").body.replaceAll("\\s+", "");
    }

    @Test
    public void dataServiceReadsXmlFromAFile() throws Exception {
        String body = page();
        // The file's comment is kept ahead of its fruits.
        assertTrue(body, body.contains("<fileFruits><!--"));
        assertTrue(body, body.contains("<fruits><fruitcolor=\"red\">cherry</fruit><fruitcolor=\"blue\">blueberry</fruit></fruits></fileFruits>"));
    }

    @Test
    public void dataServiceTransformsTheXmlWithTheXslFile() throws Exception {
        String body = page();
        assertTrue(body, body.contains("<fileFruitNames><root><names><name>cherry</name><name>blueberry</name></names></root></fileFruitNames>"));
    }

    @Test
    public void processStoresTheTransformedXmlInTheTargetSymbol() throws Exception {
        String body = page();
        // The stored XML appears escaped inside the pre element.
        assertTrue(body, body.contains("<preid=\"fruitsXml\">&lt;root&gt;&lt;names&gt;&lt;name&gt;cherry&lt;/name&gt;"));
    }

    @Test
    public void dataServiceReadsXmlFromAnHttpUrlOfThisApplication() throws Exception {
        TestWebApp app = TestWebApp.get();
        // the shipped base URL is the start command's port; the test application has its own
        File config = new File(app.root(), "WEB-INF/MM-INF/config/externalxml.xml");
        LiveConfig.write(config, LiveConfig.read(config).replace("http://localhost:8080", app.url("")));
        // The rewritten config is picked up some time after the write, so the page is polled.
        assertTrue(LiveConfig.await(() -> page().contains(
                "<fruits><fruitcolor=\"green\">lime</fruit><fruitcolor=\"orange\">mango</fruit></fruits></remoteFruits>")));
    }
}
