package org.obsara.evaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Namespace context for XPath built from the xmlns declarations in scope of an element: those on
 * the element itself and on its ancestors, the nearest declaration of a prefix winning. The
 * attributes are read by name, so a DOM parsed without namespace awareness works as well.
 */
public class NSContext implements NamespaceContext
{
    // prefix -> namespace URI; "" is the default namespace
    private Map<String, String> namespaces = new HashMap<String, String>();

    public NSContext(Element element)
    {
        // The walk stops at the first non-element parent, normally the Document, whose
        // getAttributes() returns null.
        for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
        {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Attr attr = (Attr) attrs.item(i);
                String name = attr.getName();
                String prefix;
                // A bare xmlns attribute binds the default namespace under the empty prefix.
                if (name.equals(XMLConstants.XMLNS_ATTRIBUTE))
                    prefix = XMLConstants.DEFAULT_NS_PREFIX;
                else if (name.startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":"))
                    prefix = name.substring(XMLConstants.XMLNS_ATTRIBUTE.length() + 1);
                else
                    continue;

                // An inner declaration was seen first and shadows the outer one
                if (!namespaces.containsKey(prefix))
                    namespaces.put(prefix, attr.getValue());
            }
        }
    }

    public String getNamespaceURI(String prefix)
    {
        if (prefix == null)
            throw new IllegalArgumentException("prefix is null");
        // The xml and xmlns prefixes have fixed bindings and are answered before the map, so a
        // declaration in the document cannot override them.
        if (prefix.equals(XMLConstants.XML_NS_PREFIX))
            return XMLConstants.XML_NS_URI;
        if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE))
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;

        String uri = namespaces.get(prefix);
        // An unbound prefix yields NULL_NS_URI rather than null, as NamespaceContext requires.
        return (uri == null) ? XMLConstants.NULL_NS_URI : uri;
    }

    /**
     * Returns null when no prefix is bound; with several prefixes for one URI, which one comes
     * first depends on HashMap order.
     */
    public String getPrefix(String namespaceURI)
    {
        Iterator<String> it = getPrefixes(namespaceURI);
        return it.hasNext() ? it.next() : null;
    }

    public Iterator<String> getPrefixes(String namespaceURI)
    {
        if (namespaceURI == null)
            throw new IllegalArgumentException("namespaceURI is null");

        List<String> prefixes = new ArrayList<String>();
        if (namespaceURI.equals(XMLConstants.XML_NS_URI))
        {
            prefixes.add(XMLConstants.XML_NS_PREFIX);
        }
        else if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI))
        {
            prefixes.add(XMLConstants.XMLNS_ATTRIBUTE);
        }
        else
        {
            for (Map.Entry<String, String> e : namespaces.entrySet())
            {
                if (e.getValue().equals(namespaceURI))
                    prefixes.add(e.getKey());
            }
        }
        return prefixes.iterator();
    }
}
