package com.dalneto.mmcomp.wizards;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.evaluator.NSContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds ADOM lists of element paths from the XML stream given to the constructor, as choices for
 * building XPath queries. Each public query method parses that stream through getDocument.
 */
public class XPathQueryBuilder {

	private InputStream in;
	private HashMap nodePaths;
	private ADOM adom;
	private ObsaRaRequest request;
	private int nextId;
	
	public XPathQueryBuilder(ObsaRaRequest request, InputStream in) {
		this.in = in;
		this.request = request;
	}

	/**
	 * Get all possible XPATH query parent nodes. 
	 * @param adomName
	 * NODES
	 * 	- NODE (NAME,ID)
	 * 		- NODE (NAME,ID)
	 * 		- NODE (NAME,ID)
	 * 		- ...
	 * @throws Exception 
	 */
	public void getContainerNodes( String adomName ) throws Exception {
		// Parsed without namespace awareness, so tag names keep any prefix exactly as written.
		Document d = getDocument(false);
		// Get start element
		Element startElement = d.getDocumentElement();
		// Ids start at 1. The first path registered, the root, is the only entry given PARENT_ID
		// 0.
		nextId = 1;
		// Loop through all possible children
		if( startElement.hasChildNodes() ){
			// These are created only when the root has children. A childless root adds nothing and
			// creates no ADOM.
			nodePaths = new HashMap();
			adom = createADOM(adomName);
			// Add children recursively
			addNodePaths( startElement.getChildNodes(), startElement.getTagName() );
			// Sorting happens once, after every path has been added.
			adom.sort("asc");
		}
	}

	/**
	 * @param nodes
	 */
	private void addNodePaths(NodeList nodes, String parentPath) {
		// Check if already added
		boolean alreadyAdded = false;
		// Loop through nodes
		for (int idx=0;idx<nodes.getLength();idx++){
			// Get node
			Node node = nodes.item(idx);
			if( !(node instanceof Element) ){
				// Ignore all non-element nodes
				continue;
			}
			// Get node name
			String nodeName = node.getNodeName();
			// Only the first element child at each level registers the parent path. Its entry
			// describes the parent, taking its name and attributes, not the child. Later siblings
			// only recurse.
			if( !alreadyAdded ){
				// Keyed by "/" + path, so a path such as "/root/a" gets one id even when several
				// elements share it.
				if( nodePaths.get("/"+parentPath)==null  ){
					nodePaths.put("/"+parentPath, String.valueOf(nextId));
					// Add node
					String name = node.getParentNode().getNodeName();
					ADOMNode nodeNode = new ADOMNode("item");
					nodeNode.setNodeValue("NODE_NAME", "/"+parentPath);
					nodeNode.setNodeValue("NAME", name);
					nodeNode.setNodeValue("ID", String.valueOf(nextId));
					// The output holds \' so the link can sit inside a single-quoted string.
					nodeNode.setNodeValue("LINK", "javascript:SetNodeName(\\'/" + parentPath + "\\');");
					// Add parent info if not root 
					if( nextId==1 ){
						nodeNode.setNodeValue("PARENT_ID", "0");
					}else{
						// The parent id is looked up by the path before the last '/'. For example,
						// "root/a/b" finds "/root/a". That parent was registered before recursion
						// reached this level.
						nodeNode.setNodeValue("PARENT_ID", (String)nodePaths.get( "/" + XString.beforeLast(parentPath, '/') ));	
					}
					nextId++;
					// Check for attributes and add them
					Node n = node.getParentNode();
					if( n.hasAttributes() ){
						NamedNodeMap attributes = n.getAttributes();
						for (int a=0;a<attributes.getLength();a++){
							Node attribute = attributes.item(a);
							ADOMNode attributeNode = new ADOMNode("attribute");
							attributeNode.setNodeValue("NAME", attribute.getNodeName());
							nodeNode.addNode(attributeNode);
						}
					}
					adom.addNode(nodeNode);
				}
				alreadyAdded = true;
			}
			
			// Each child starts from parentPath, so siblings never add to each other's paths.
			String p = parentPath;
			// An element whose only children are text still recurses, but it adds no entry.
			// Entries exist only for paths that have element children.
			if( node.hasChildNodes() ){
				nodeName = node.getNodeName();
				if( p!=null ){
					p += "/" + nodeName;
				}else{
					p = nodeName;
				}
				addNodePaths( node.getChildNodes(), p );
			}
		}
	}

	/**
	 * Get XPATH query fragments based on the last chunk
	 * @param adomName 
	 * @param queryFragment
	 * @throws Exception 
	 */
	public void getChildNodes( String adomName, String queryFragment ) throws Exception {
		// If prefixed file
		boolean namespaceAwareFlag = false;
		// A colon in the query, as in "ns:item", switches to namespace-aware parsing and to a
		// namespace context taken from the root element.
		if( queryFragment.indexOf(":")>-1 ){
			namespaceAwareFlag = true;
		}
		// A fresh map per call, so duplicates are detected only within this query.
		nodePaths = new HashMap();
		XPathExpression xpe = null;
		// Create dom document
		Document d = getDocument(namespaceAwareFlag);
		// Get start element
		Element startElement = d.getDocumentElement();
		// Create expression
		xpe = getXPathExpression(queryFragment, namespaceAwareFlag, startElement);
        // Create adom
		adom = createADOM(adomName);
		// Execute XPATH Query
		NodeList nodes = (NodeList) xpe.evaluate(d, XPathConstants.NODESET);
        // Matches are deduplicated by bare node name, and their descendants by name paths relative
        // to that name. The same element name matched in several places is listed once.
        for (int nidx=0;nidx<nodes.getLength();nidx++){
            Node n = nodes.item(nidx);
            String nodeName = n.getNodeName();
            // Check if it was added
            if( nodePaths.get(nodeName)==null ){
            	// Only the presence of the key matters. The map is used as a set.
            	nodePaths.put(nodeName, nodeName);
                // Add current node
                ADOMNode child = new ADOMNode("item");
                child.setNodeValue("NODE_NAME", nodeName);
                // Check for attributes and add them
                if( n.hasAttributes() ){
                	NamedNodeMap attributes = n.getAttributes();
                	for (int a=0;a<attributes.getLength();a++){
						Node attribute = attributes.item(a);
						ADOMNode attributeNode = new ADOMNode("attribute");
						attributeNode.setNodeValue("NAME", attribute.getNodeName());
						child.addNode(attributeNode);
					}
                }
                adom.addNode(child);                
            }
            // If it has children, add them
            if( n.hasChildNodes() ) {
                // Get current node children
            	addChildPaths( n.getChildNodes(), nodeName );
            }
        }
        adom.sort("asc");
	}

	/**
	 * Get document
	 * @param namespaceAware
	 * @return Document
	 * @throws Exception 
	 */
	public Document getDocument(boolean namespaceAware) throws Exception {
		// Create dom document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException when the parser does not recognise a
		// feature name. This last name is specific to Xerces.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		return parser.parse(in);
	}
	
	/**
	 * Create XPATH expression
	 * @param queryFragment
	 * @param namespaceAwareFlag
	 * @param startElement
	 * @return XPathExpression
	 * @throws Exception 
	 */
	public XPathExpression getXPathExpression( String queryFragment, boolean namespaceAwareFlag, Element startElement ) throws Exception {
		// Create xpath
		XPath xpath = XPathFactory.newInstance().newXPath();
		if( namespaceAwareFlag ){
			xpath.setNamespaceContext(new NSContext(startElement));
		}
		return xpath.compile(queryFragment);
	}
	
	/**
	 * @param nodes
	 */
	private void addChildPaths(NodeList nodes, String parentPath) {
		ADOMNode child = null;
		// Loop through nodes
		for (int idx=0;idx<nodes.getLength();idx++){
			// Get node
			Node node = nodes.item(idx);
			if( !(node instanceof Element) ){
				// Ignore all non-element nodes
				continue;
			}
			// Get node name
			String nodeName = node.getNodeName();
			// Keys are the full path from the matched node, e.g. "book/title". The same name under
			// different parents gives separate entries.
			nodeName = parentPath + "/" + nodeName;
			if( nodePaths.get(nodeName)==null  ){
				nodePaths.put(nodeName, nodeName);
				// Add node
				child = new ADOMNode("item");
				child.setNodeValue("NODE_NAME", nodeName);
				if( node.hasAttributes() ){
					NamedNodeMap attributes = node.getAttributes();
					for (int a=0;a<attributes.getLength();a++){
						Node attribute = attributes.item(a);
						ADOMNode attributeNode = new ADOMNode("attribute");
						attributeNode.setNodeValue("NAME", attribute.getNodeName());
						child.addNode(attributeNode);
					}
				}
				adom.addNode(child);                
			}
			// Recursion runs whether or not the entry was new, so descendants of a repeated path
			// are still visited.
			if( node.hasChildNodes() ) {
                // Get current node children
            	addChildPaths( node.getChildNodes(), nodeName );
            }
		}
	}

	/**
	 * Create ADOM
	 * @param spec
	 * @throws Exception 
	 */
	public ADOM createADOM( String spec ) throws Exception {
		ADOM target = null;
		// spec is "scope:name", with scope r (request), s (session) or a (application), in any
		// case, e.g. "s:nodes". Any other scope throws.
		String scope = XString.before(spec, ':');
		String adomName = XString.after(spec, ':');
		if( scope.equalsIgnoreCase("r") ){
			target = request.newRequestADOM(adomName);
		} else if( scope.equalsIgnoreCase("s") ){
			target = request.newSessionADOM(adomName);
		} else if( scope.equalsIgnoreCase("a") ){
			target = request.newApplicationADOM(adomName);
		} else {
			throw new Exception("Unknow ADOM Scope : " + scope);
		}
		return target;
	}
	
}
