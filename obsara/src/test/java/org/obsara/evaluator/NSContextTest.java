package org.obsara.evaluator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NSContextTest {

    private static final String XML =
        "<r xmlns='urn:d' xmlns:a='urn:outer' xmlns:b='urn:b'>"
        + "<mid xmlns:a='urn:inner'><a:x>in</a:x></mid><a:x>out</a:x></r>";

    @Test
    public void declarationsInScopeOfTheElementNearestFirst() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes("UTF-8")));
        Element mid = (Element)doc.getDocumentElement().getFirstChild();

        NSContext ctx = new NSContext(mid);
        assertEquals("urn:inner", ctx.getNamespaceURI("a"));
        assertEquals("urn:b", ctx.getNamespaceURI("b"));
        assertEquals("urn:d", ctx.getNamespaceURI(XMLConstants.DEFAULT_NS_PREFIX));
        assertEquals(XMLConstants.NULL_NS_URI, ctx.getNamespaceURI("c"));
        assertEquals(XMLConstants.XML_NS_URI, ctx.getNamespaceURI("xml"));
        assertEquals("b", ctx.getPrefix("urn:b"));
        // shadowed by the inner declaration of a
        assertNull(ctx.getPrefix("urn:outer"));

        // XPath (as in Funcs.xpath and the XPath query process) uses it to bind the query's prefixes
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(ctx);
        assertEquals("in", xpath.evaluate("a:x", mid));
        xpath.setNamespaceContext(new NSContext(doc.getDocumentElement()));
        assertEquals("out", xpath.evaluate("a:x", doc.getDocumentElement()));
    }
}
