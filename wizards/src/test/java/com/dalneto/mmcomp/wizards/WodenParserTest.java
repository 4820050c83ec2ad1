/*
 * Runs WodenParser on the small description stock.wsdl and checks what it writes into an ADOM. The
 * two-argument parse lists services, ports and operations with their SOAP actions; the
 * six-argument parse for one operation yields, in order, a node with the SOAP action, the request
 * and the response with their envelopes. Both tests parse the same file, once as a DOM element
 * handed to the constructor and once by the absolute path handed to parse.
 */
package com.dalneto.mmcomp.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.w3c.dom.Element;

/**
 * WodenParser, the WSDL 2.0 reader that the Wizards jobs use behind their licence check, on the
 * small description stock.wsdl (one SOAP service with the operation getPrice).
 */
public class WodenParserTest {

    /**
     * The class-path resource is turned into an absolute file path that both the DOM parsing and
     * parse use.
     */
    private final String wsdl = new File(getClass().getResource("stock.wsdl").getPath()).getAbsolutePath();

    private WodenParser parser() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the WSDL and SOAP element namespaces on the DOM passed to the
        // parser.
        factory.setNamespaceAware(true);
        Element description = factory.newDocumentBuilder().parse(new File(wsdl)).getDocumentElement();
        // an absolute path needs no request
        return new WodenParser(description, null);
    }

    @Test
    public void listsServicesPortsAndOperationsWithTheirSoapAction() throws Exception {
        ADOM adom = new ADOM();
        // The whole ADOM is compared as XML under the root name x, so any extra or reordered node
        // fails the test.
        parser().parse(wsdl, adom);
        assertEquals("<x><SERVICE><NAME>StockService</NAME><PORT><NAME>StockEndpoint</NAME><URI>http://localhost:8080/stock</URI>"
            + "<item><OPERATION_NAME>getPrice</OPERATION_NAME><SOAP_ACTION_URI>urn:getPrice</SOAP_ACTION_URI></item></PORT></SERVICE></x>",
            adom.toXml("x"));
    }

    @Test
    public void buildsRequestAndResponseEnvelopesOfAnOperation() throws Exception {
        ADOM adom = new ADOM();
        parser().parse(wsdl, false, "getPrice", "StockEndpoint", "StockService", adom);
        // The raw Iterator relies on the fixed order of the three nodes: SOAP action, request,
        // response.
        Iterator nodes = adom.getRootNode().getNodes();
        assertEquals("urn:getPrice", ((ADOMNode) nodes.next()).getNodeValue("SOAP_ACTION_URI"));
        ADOMNode request = (ADOMNode) nodes.next();
        assertEquals("REQUEST getPrice", request.getNodeValue("TYPE") + " " + request.getNodeValue("NAME"));
        // the request carries @vof placeholders, the MScript of the values to send
        assertTrue(request.getNodeValue("ENVELOPE"), request.getNodeValue("ENVELOPE").contains("<SOAP-ENV:Body>\n"
            + "    <tns:getPrice xmlns:tns=\"http://example.org/stock\">\n"
            + "      <tns:symbol>@vof(symbol)</tns:symbol>\n      <tns:currency>@vof(currency)</tns:currency>\n"
            + "    </tns:getPrice>\n  </SOAP-ENV:Body>\n</SOAP-ENV:Envelope>]]>"));
        ADOMNode response = (ADOMNode) nodes.next();
        assertEquals("RESPONSE getPriceResponse", response.getNodeValue("TYPE") + " " + response.getNodeValue("NAME"));
        // The response envelope keeps its elements empty, as in <tns:amount/>, while the request
        // carries @vof placeholders.
        assertTrue(response.getNodeValue("ENVELOPE"), response.getNodeValue("ENVELOPE").contains(
            "<tns:getPriceResponse xmlns:tns=\"http://example.org/stock\">\n      <tns:price>\n        <tns:amount/>\n      </tns:price>\n"));
    }
}
