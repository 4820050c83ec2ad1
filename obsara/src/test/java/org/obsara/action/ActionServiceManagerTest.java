/*
 * Runs action services end to end in a web application started by WebAppFixture. Before the tests,
 * a test config file and a copy of the shipped actionservices.xml are written into the config
 * directory, and the tests wait until their units reach the cache. A request for "<name>.doms"
 * either runs the configured service or ends on the error page. The tests also check that every
 * shipped service resolves to a loadable class, and that a malformed file does not stop the
 * removal of units from a deleted file.
 */
package org.obsara.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.obsara.config.ConfigCache;
import org.obsara.servlet.WebAppFixture;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Action services through ServiceInvokerServlet. */
public class ActionServiceManagerTest {

  /** The shipped action service configuration of the web application module. */
  private static final File SHIPPED = new File("../webapp/src/main/webapp/WEB-INF/MM-INF/config/actionservices.xml");

  /**
   * The config directory shared by all tests; it is set once in startWebApp, and later tests write
   * files into it and delete them.
   */
  private static File config;

  @BeforeClass
  public static void startWebApp() throws Exception {
    config = new File(WebAppFixture.start(), "WEB-INF/MM-INF/config");
    WebAppFixture.write(new File(config, "test-actionservices.xml"),
        "<root>\n"
        + "  <actionService name=\"Echo\"><class>org.obsara.action.EchoService</class><greeting>hello</greeting></actionService>\n"
        + "  <dataSource name=\"echoDs\"><class>org.obsara.action.EchoService</class></dataSource>\n"
        + "</root>\n");
    Files.copy(SHIPPED.toPath(), new File(config, "actionservices.xml").toPath());
    // Waits until both a test unit and a shipped unit are in the cache, so no test runs before the
    // files have been read.
    WebAppFixture.awaitUnit("actionService", "Echo");
    WebAppFixture.awaitUnit("actionService", "MS");
  }

  @Test
  public void configuredServiceRunsAndWritesItsAnswer() throws Exception {
    Map params = new HashMap();
    params.put("name", "Ann");
    WebAppFixture.Answer answer = WebAppFixture.get("/Echo.doms", params);
    assertEquals("text/plain", answer.contentType);
    // The greeting "hello" comes from the config and "Ann" from the request, the missing "absent"
    // parameter falls back to "none", and the context has a logger.
    assertEquals("hello Ann; absent=none; logger=true", answer.text());
  }

  @Test
  public void nameWithoutServiceEndsOnErrorPage() throws Exception {
    WebAppFixture.Answer answer = WebAppFixture.get("/NoSuchService.doms", new HashMap());
    assertTrue(answer.text(), answer.text().contains("ERROR PAGE"));
    assertTrue(answer.text(), answer.text().contains("ACTION_SERVICE_MISSING"));
  }

  @Test
  public void unitOfAnotherTypeIsNoService() throws Exception {
    // The run count before and after shows that EchoService never ran, even though the dataSource
    // unit names its class.
    int runs = EchoService.runs;
    WebAppFixture.Answer answer = WebAppFixture.get("/dataSource:echoDs.doms", new HashMap());
    assertTrue(answer.text(), answer.text().contains("ACTION_SERVICE_MISSING"));
    assertEquals(runs, EchoService.runs);
  }

  @Test
  public void shippedServicesReachTheirClasses() throws Exception {
    WebAppFixture.Answer answer = WebAppFixture.get("/MS.doms", new HashMap());
    assertTrue(answer.text(), answer.text().contains("Used Memory"));

    NodeList units = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SHIPPED)
        .getElementsByTagName("actionService");
    String names = "";
    for (int i = 0; i < units.getLength(); i++) {
      String name = ((Element) units.item(i)).getAttribute("name");
      names += name + " ";
      ActionServiceConfig asconfig = ActionServiceManager.getActionServiceConfig(name);
      assertNotNull(name, asconfig);
      assertNotNull(name, ActionServiceManager.loadService(asconfig.getClassName()));
    }
    // Names are gathered in the document order of the shipped file, so adding, removing or
    // reordering a service there changes this expected string.
    assertEquals("SignIn Logout MS SetADOM ClearADOM SetAttribute Debug ", names);
  }

  @Test
  public void aMalformedConfigFileDoesNotStopTheScan() throws Exception {
    File gone = new File(config, "test-gone.xml");
    File bad = new File(config, "test-malformed.xml");
    WebAppFixture.write(gone, "<root><actionService name=\"Gone\"><class>org.obsara.action.EchoService</class></actionService></root>\n");
    WebAppFixture.awaitUnit("actionService", "Gone");
    WebAppFixture.write(bad, "<root><actionService name=\"Bad\"></root>\n");
    try {
      assertTrue(gone.delete());
      // Polls for up to 15 seconds until the rescan drops "Gone", while test-malformed.xml still
      // lies in the same directory.
      long end = System.currentTimeMillis() + 15000;
      while (ConfigCache.getUnit("actionService", "Gone") != null && System.currentTimeMillis() < end) {
        Thread.sleep(100);
      }
      assertNull(ConfigCache.getUnit("actionService", "Gone"));
    } finally {
      // Removing the malformed file keeps it from the scans of later tests.
      bad.delete();
    }
  }
}
