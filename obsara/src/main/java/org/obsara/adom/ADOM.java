package org.obsara.adom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obsara.config.ConfigCache;
import org.obsara.evaluator.Conventions;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *The root node of an ADOM tree: the data of a data source, a page or a
 *process, kept by its name in the request, session or application scope
 *(see <code>ADOMManager</code>).
 *
 *Besides its nodes an ADOM carries the resource bundle of the $res()
 *messages in its values, an optional explicit XML text that
 *<code>ADOMFormatter</code> writes instead of the nodes, and the time it was
 *built, which <code>ADOMBuilder</code> compares with the refresh timeout of
 *its data source.
 *
 **/
public class ADOM extends ADOMNode {

    /** Name of the resource bundle for the $res() messages of the values. */
    private String resBundleName = null;

    /** Raw XML written in place of the nodes; null when the nodes are used. */
    private String xmlExplicit = null;

    /** Time of creation or of the last clear(), in milliseconds. */
    private long buildTime = System.currentTimeMillis();

    /**
     *Creates an empty ADOM without a name; ADOMManager and ADOMBuilder give
     *it the name it is stored under.
     */
    public ADOM() {
        super(null);
    }

    /**
     *Adds a new child node with the specified name, also when a child of
     *that name exists, and returns it.
     */
    public ADOMNode addNode(String name) {
        ADOMNode node = new ADOMNode(name);
        // Goes through addNode(ADOMNode), so the new node's parent is this ADOM.
        addNode(node);
        return node;
    }

    /**
     *Removes all nodes. Data services clear an ADOM before they fill it
     *again, so its age for <i>isStale()</i> starts again here. Explicit XML
     *and attributes are kept.
     */
    public void clear() {
        super.clear();
        buildTime = System.currentTimeMillis();
    }

    /**
     *Returns true, if the ADOM was built (created or cleared) at least
     *<i>refreshTimeout</i> seconds ago. A timeout of 0 or less means the ADOM
     *never gets stale.
     *
     *@param refreshTimeout the refresh timeout of the data source in seconds
     */
    public boolean isStale(int refreshTimeout) {
        if (refreshTimeout <= 0) {
            return false;
        }
        // The timeout is multiplied as a long, so large second counts cannot overflow int. For
        // example, 3600 seconds gives 3,600,000 ms.
        return System.currentTimeMillis() - buildTime >= refreshTimeout * 1000L;
    }

    public String getResBundleName() {
        return resBundleName;
    }

    public void setResBundleName(String value) {
        resBundleName = value;
    }

    /**
     *Sets raw XML to be written in place of the nodes; null returns to the
     *nodes.
     */
    public void setXmlExplicit(String xml) {
        xmlExplicit = xml;
    }

    public String getXmlExplicit() {
        return xmlExplicit;
    }

    /**
     *Returns true, if explicit XML is set. An empty string counts as set.
     */
    public boolean hasXmlExplicit() {
        return xmlExplicit != null;
    }

    /**
     *Returns true, if a data source of the same name is configured. The
     *content of such an ADOM is the data source's to build, so services that
     *write ADOM nodes on request (SetADOM) leave it alone.
     */
    public boolean isProtected() {
        // The name checks come first, so an unnamed or empty-named ADOM never queries ConfigCache
        // and is never protected.
        return name != null && name.length() > 0 && ConfigCache.getUnit("dataSource", name) != null;
    }

    /**
     *Adds the content of an XML document: the attributes and child elements
     *of the document element are added to this ADOM, whose name is kept.
     *The text of an element becomes its value; white space between child
     *elements is ignored.
     */
    public void parseXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        // The whole text is parsed before anything is added, so malformed XML leaves this ADOM
        // unchanged.
        Element root = newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        addElement(this, root);
    }

    /**
     *Adds the content of an XML file, as <i>parseXML()</i> does.
     */
    public void loadFromFile(File file) throws ParserConfigurationException, SAXException, IOException {
        Element root = newDocumentBuilder().parse(file).getDocumentElement();
        addElement(this, root);
    }

    /**
     *Writes the ADOM as an UTF-8 XML document whose document element is
     *named after the ADOM ("root" if it has no name), so that
     *<i>loadFromFile()</i> reads the same nodes back.
     */
    public void saveToFile(File file) throws IOException {
        String tagName = Conventions.safeXmlNodeName(name);
        if (tagName == null) {
            tagName = "root";
        }
        // The writer uses UTF-8 to match the encoding named in the XML declaration.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write(toXml(tagName));
        }
        finally {
            // Closing in finally releases the file even when writing fails.
            out.close();
        }
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The XML may come from a request, so no external entity or DTD is read.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder();
    }

    private static void addElement(ADOMNode node, Element elm) {
        NamedNodeMap attrs = elm.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            // Attributes go into the node's Properties, so their document order is not kept.
            node.addAttribute(attr.getNodeName(), attr.getNodeValue());
        }
        StringBuffer text = new StringBuffer();
        boolean hasElements = false;
        for (Node n = elm.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // Each element becomes a new child, so repeated element names give repeated
                // children.
                ADOMNode child = new ADOMNode(n.getNodeName());
                node.addNode(child);
                addElement(child, (Element) n);
                hasElements = true;
            }
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text and CDATA pieces are joined. Comments and processing instructions are
                // dropped.
                text.append(n.getNodeValue());
            }
        }
        // The text of a leaf is kept as it is; between child elements only non-blank text counts.
        if (text.length() > 0 && (!hasElements || text.toString().trim().length() > 0)) {
            // For example, <a> x </a> keeps " x " with its spaces, while <a> <b/> </a> gives a no
            // value.
            node.setValue(text.toString());
        }
    }
}
