/*
 * Holds one data request of a page configuration: its name, optional per-request settings such as
 * data source, paging, extra items and source areas, a conditional list of node entries and a map
 * of further parameters. Attributes become ConfigParameter objects at construction and are
 * resolved against a request only when a getter is called, with a fixed default when the attribute
 * was absent. Child elements named "node" form the node list; any other child element becomes an
 * entry in the parameter map. getNodeSelector turns the node list into a NodeSelector that picks,
 * renames or encrypts data nodes for one request.
 */
package org.obsara.page;

import java.util.HashMap;

import org.obsara.config.ConditionalList;
import org.obsara.config.ConditionalListItem;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a page data request.
 */
public class PageDataRequest extends ConditionalListItem {

    /**
     * Null for requests built from a bare data source name.
     */
    private PageConfig pageConfig;
    private String name;
    private ConfigParameter sourceAreas;
    private ConfigParameter extraItemsBefore = null;
    private ConfigParameter extraItemsAfter = null;
    private ConfigParameter addItemIfEmpty = null;
    private ConfigParameter dataSource = null;
    private ConfigParameter itemsPerPage = null;
    private ConfigParameter pagesPerBlock = null;
    private ConfigParameter selectAll = null;
    private ConditionalList nodes = null;
    private HashMap params = null;

    /**
     * The element also goes to the superclass, which keeps it as a conditional list item.
     */
    protected PageDataRequest(PageConfig pageConfig, Element elm)
               throws ConfigurationException {
        super(elm);
        this.pageConfig = pageConfig;
        name = elm.getAttribute("name");

        String s;
        // Only non-empty attributes are stored, so an empty attribute behaves exactly like an
        // absent one and its getter returns the default.
        if ((s = elm.getAttribute("selectAll")).length() > 0) {
            this.selectAll = new ConfigParameter("selectAll", s);
        }

        if ((s = elm.getAttribute("itemsPerPage")).length() > 0) {
            this.itemsPerPage = new ConfigParameter("itemsPerPage", s);
        }

        if ((s = elm.getAttribute("pagesPerBlock")).length() > 0) {
            this.pagesPerBlock = new ConfigParameter("pagesPerBlock", s);
        }

        if ((s = elm.getAttribute("dataSource")).length() > 0) {
            this.dataSource = new ConfigParameter("dataSource", s);
        }

        if ((s = elm.getAttribute("sourceAreas")).length() > 0) {
            this.sourceAreas = new ConfigParameter("sourceAreas", s);
        }
        
        if ((s = elm.getAttribute("extraItemsBefore")).length() > 0) {
            this.extraItemsBefore = new ConfigParameter("extraItemsBefore", s);
        }

        if ((s = elm.getAttribute("extraItemsAfter")).length() > 0) {
            this.extraItemsAfter = new ConfigParameter("extraItemsAfter", s);
        }

        if ((s = elm.getAttribute("addItemIfEmpty")).length() > 0) {
            this.addItemIfEmpty = new ConfigParameter("addItemIfEmpty", s);
        }

        parseNodeList(elm);
    }

    /**
     * Builds a request with no element: no condition, no node list and no parameters, so
     * getSelectAll returns true, the data source name equals the given name and all counts are
     * zero.
     */
    public PageDataRequest(String datasrc) {
        super(null);
        name = datasrc;
    }

    public PageConfig getPageConfig() { return pageConfig; }

    public String getName() { return name; }
    public HashMap getParams() { return params; }

    public boolean getSelectAll(ObsaRaRequest request)
               throws ConfigParameterException { 
        // Without a node list there is nothing to select from, so every node counts as selected
        // regardless of the selectAll attribute.
        if (nodes == null) {
            return true;    // no node list, all nodes are selected
        }
        // With a node list, nodes not named in it are dropped unless selectAll resolves to true.
        return selectAll == null ? false : selectAll.resolve(request).booleanValue(false); 
    }

    public String getDataSourceName(ObsaRaRequest request)
               throws ConfigParameterException { 
        // The request name doubles as the data source name when no dataSource attribute is given
        // or it resolves to nothing.
        return this.dataSource == null ?
               name :
               dataSource.resolve(request).stringValue(name);
    }

    public String getSourceAreaNames(ObsaRaRequest request)
               throws ConfigParameterException {
        // Null means the request belongs to all source areas; PageDataRequestList.getRequests then
        // includes it for any requested area.
        return this.sourceAreas == null ?
               null :
               sourceAreas.resolve(request).stringValue(null); 
    }

    public int getExtraItemsBefore(ObsaRaRequest request)
               throws ConfigParameterException { 
        return this.extraItemsBefore == null ?
               0 :
               extraItemsBefore.resolve(request).intValue(0); 
    }

    public int getExtraItemsAfter(ObsaRaRequest request)
               throws ConfigParameterException { 
        return this.extraItemsAfter == null ?
               0 :
               extraItemsAfter.resolve(request).intValue(0); 
    }

    public boolean getAddItemIfEmpty(ObsaRaRequest request)
         throws ConfigParameterException {
       return this.addItemIfEmpty == null ?
          false :
          addItemIfEmpty.resolve(request).booleanValue(false);
    } 

    public int getItemsPerPage(ObsaRaRequest request)
               throws ConfigParameterException { 
        // Zero is returned when the attribute is absent or does not resolve to an integer.
        return this.itemsPerPage == null ?
               0 :
               itemsPerPage.resolve(request).intValue(0); 
    }

    public int getPagesPerBlock(ObsaRaRequest request)
               throws ConfigParameterException { 
        return this.pagesPerBlock == null ?
               0 :
               pagesPerBlock.resolve(request).intValue(0); 
    }
    
    private void parseNodeList(Element elm) {
        NodeList nlist = elm.getChildNodes();
        for (int i = 0; i < nlist.getLength(); i++) {
            Node node = nlist.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {  // element
                String nodeName = node.getNodeName();
                if (nodeName.equals("node")) {
                    if (this.nodes == null) {
                        nodes = new ConditionalList();
                    }
                    // Only DataRequestNode items are put in this list, which NodeSelector relies
                    // on when it casts each item.
                    nodes.add(new DataRequestNode((Element)nlist.item(i)));
                }
                else {
                    if (params == null) {
                        params = new HashMap();
                    }
                    // The child element's name is the map key, so a later element with the same
                    // name replaces an earlier one.
                    ConfigNode cnode = new ConfigNode(node);
                    params.put(cnode.getName(), new ConfigParameter(cnode.getName(), cnode.getValue()));
                }
            }
        }
    }

    public NodeSelector getNodeSelector(ObsaRaRequest request)
               throws ConfigParameterException {

        if (this.nodes == null) {
            // Callers must treat null as keeping every node unchanged, matching NodeSelector's own
            // behavior for a null list.
            return null;            // no nodes (all processed)
        }   
        // The request is passed to the list when its items are obtained, so the node set can
        // differ between requests.
        ConditionalListItem[] nodelist = this.nodes.getItems(request);

        return new NodeSelector(getSelectAll(request), nodelist, request);
    }


    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PageDatarequest [ name: " + name);
        // Parameters are printed in their configured, unresolved form, since no request is
        // available here.
        buffer.append(", dataSource: " + (dataSource == null ? "" : dataSource.stringValue("")));
        buffer.append(", itemsPerPage: " + (itemsPerPage == null ? "" : itemsPerPage.stringValue("")));
        buffer.append(", pagesPerBlock: " + (pagesPerBlock == null ? "" : pagesPerBlock.stringValue("")));
        buffer.append(", selectAll: " + (selectAll == null ? "" : selectAll.stringValue("")));
        buffer.append(", nodes: " + (nodes == null ? "null" : "has nodes"));
        buffer.append(" ]");
        return buffer.toString();
    }

}
