/*
 * Checks the ADOM rules that pages and data sources depend on. Node paths build and look up nested
 * nodes, and the tree is written as escaped XML. Explicit XML replaces the nodes in formatter
 * output. Staleness follows a timeout in seconds. The tree survives a round trip through a saved
 * file, and parsing drops layout whitespace. A dataSource unit in ConfigCache marks an ADOM of the
 * same name as protected.
 */
package org.obsara.adom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigUnit;
import org.obsara.evaluator.Conventions;
import org.obsara.page.ADOMFormatter;
import org.obsara.servlet.DummyRequest;
import org.w3c.dom.Element;

/** The ADOM rules pages and data sources rest on. */
public class ADOMTest {

  @Test
  public void nodePathsCreateNestedNodesAndFindCreatesNone() {
    ADOM adom = new ADOM();
    // "/" and "." both separate path segments, so "order/item.qty" and "order.item" reach the same
    // nodes; setNodeValue creates "order" and "item" along the way.
    adom.setNodeValue("order/item.qty", "3");
    ADOMNode item = adom.findNode("order.item");
    assertEquals("3", item.getNodeValue("qty"));
    assertEquals("/order/item", item.getPath());
    assertSame(adom, item.getRootNode());
    // a missing path reads as "" and creates nothing
    assertEquals("", adom.getNodeValue("order/price"));
    assertNull(adom.findNode("order/price"));
    // "order" still has only its "item" child, which shows that reading order/price added no node.
    assertEquals(1, adom.findNode("order").getNodeCount());
  }

  @Test
  public void toXmlNamesTheRootAfterTheGivenTagName() {
    // as ConfigService builds its lists: an unnamed ADOM, one "item" per entry
    ADOM adom = new ADOM();
    adom.addNode("item").setNodeValue("NAME", "a&b");
    adom.addNode("item").setNodeValue("NAME", "<c>");
    // Each addNode("item") adds a new sibling, and "&", "<" and ">" in text are escaped.
    assertEquals("<root><item><NAME>a&amp;b</NAME></item><item><NAME>&lt;c&gt;</NAME></item></root>",
        adom.toXml("root"));
    // without a tag name only the content is written
    assertEquals("<item><NAME>a&amp;b</NAME></item><item><NAME>&lt;c&gt;</NAME></item>", adom.toXml(null));

    ADOM config = new ADOM();
    config.addAttribute("name", "x\"y");
    // The quote in the attribute value becomes &quot;, and a node without content is written as an
    // empty element.
    assertEquals("<dataSource name=\"x&quot;y\"/>", config.toXml("dataSource"));
  }

  @Test
  public void formatterWritesExplicitXmlInPlaceOfTheNodes() throws Exception {
    DummyRequest request = new DummyRequest();
    ADOM adom = new ADOM();
    adom.setNodeValue("city", "Oslo");
    adom.setXmlExplicit("<reply>ok</reply>");
    assertEquals("<rest><reply>ok</reply></rest>", new ADOMFormatter(adom, request, "rest", null).format());
    // data services reset it with null, which brings the nodes back
    adom.setXmlExplicit(null);
    assertEquals("<rest><city>Oslo</city></rest>", new ADOMFormatter(adom, request, "rest", null).format());
  }

  @Test
  public void staleOnceTheRefreshTimeoutHasPassedUntilCleared() throws Exception {
    ADOM adom = new ADOM();
    assertFalse(adom.isStale(1));
    // Sleeps just past the one-second timeout.
    Thread.sleep(1100);
    assertTrue(adom.isStale(1));
    // no timeout: never stale
    assertFalse(adom.isStale(0));
    // a data service clears the ADOM before filling it again
    adom.clear();
    assertFalse(adom.isStale(1));
  }

  @Test
  public void savedFileLoadsBackAsTheSameTree() throws Exception {
    ADOM adom = new ADOM();
    adom.setName("cart");
    adom.addAttribute("owner", "Ann & Bob");
    ADOMNode item = adom.addNode("item");
    item.addAttribute("id", "1");
    item.setNodeValue("name", " tea <green> ");
    item.setNodeValue("qty", "2");
    File file = File.createTempFile("adom", ".xml");
    file.deleteOnExit();
    adom.saveToFile(file);

    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    // The saved document's root element takes the ADOM name.
    assertEquals("cart", root.getTagName());

    ADOM loaded = new ADOM();
    loaded.setName("cart");
    loaded.loadFromFile(file);
    // Leading and trailing spaces and the angle brackets in the value survive both saving and
    // loading.
    assertEquals(adom, loaded);
    assertEquals(" tea <green> ", loaded.getNodeValue("item/name"));
  }

  @Test
  public void parsedXmlKeepsLeafTextButNotLayoutBetweenElements() throws Exception {
    ADOM adom = new ADOM();
    // Whitespace between elements is dropped, so the list root has no value; leaf text keeps its
    // spaces, and CDATA reads as plain text.
    adom.parseXML("<list>\n  <item id=\"7\"> a b </item>\n  <item><![CDATA[x<y]]></item>\n</list>");
    assertNull(adom.getValue());
    ADOMNode first = adom.getFirstChild();
    assertEquals("7", first.getAttribute("id"));
    assertEquals(" a b ", first.getValue());
    assertEquals("x<y", adom.getNodesArray()[1].getValue());
  }

  @Test
  public void xmlTagNamesFollowTheXmlNameRulesWithoutPrefix() {
    assertTrue(Conventions.isValidXmlTagName("item"));
    assertTrue(Conventions.isValidXmlTagName("_a-b.c9"));
    // Non-ASCII letters are valid name characters.
    assertTrue(Conventions.isValidXmlTagName("\u00e9t\u00e9"));
    assertFalse(Conventions.isValidXmlTagName(null));
    assertFalse(Conventions.isValidXmlTagName(""));
    assertFalse(Conventions.isValidXmlTagName("9lives"));
    assertFalse(Conventions.isValidXmlTagName("-a"));
    assertFalse(Conventions.isValidXmlTagName("first name"));
    // A colon is rejected, so prefixed names do not pass.
    assertFalse(Conventions.isValidXmlTagName("x:y"));
    assertFalse(Conventions.isValidXmlTagName("a&b"));
  }

  @Test
  public void protectedWhenADataSourceOfItsNameIsConfigured() throws Exception {
    Element elm = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream("<dataSource name=\"adomtest_rates\"/>".getBytes(StandardCharsets.UTF_8)))
        .getDocumentElement();
    // The unit is registered under source "adomtest", and the finally block removes idle units of
    // that source again.
    ConfigCache.addUnit("dataSource", "adomtest_rates", new ConfigUnit(elm, "adomtest"));
    try {
      ADOM adom = new ADOM();
      adom.setName("adomtest_rates");
      assertTrue(adom.isProtected());
      adom.setName("adomtest_notes");
      assertFalse(adom.isProtected());
    }
    finally {
      ConfigCache.removeIdleUnits("adomtest");
    }
  }
}
