/*
 * Represents one element of a named tree that holds a typed value, an optional attribute table and
 * an ordered list of children, with parent links up to the root. Paths such as "a/b" or "a.b" are
 * resolved one name at a time from the node they are called on: getNode creates each missing
 * level, findNode stops with null at the first missing one, and the value helpers build on both.
 * Child lists and attribute tables are created lazily, so null stands for "none" throughout. The
 * tree can be written as XML, compared deeply, cloned with its children and sorted one level deep
 * through a SortComparator.
 */
package org.obsara.adom;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.obsara.evaluator.EvalUtils;
import org.obsara.page.PageUtils;
import org.obsara.util.StringParser;

/**
 *A node of an ADOM tree. Node names should avoid space, special characters
 *and the path separators '/' and '.'.
 *<ul>
 *<li>Bad name: my node
 *<li>Good name: my_node
 *</ul>
 *
 *<b>Note:</b> Class ADOMNode implements <code>Cloneable</code> but does
 *<b>not</b> make a copy of <code>node name</code> or <code>node value</code>
 *
 **/
public class ADOMNode implements Cloneable {

    public final static byte DT_STRING = 0x0;
    public final static byte DT_NUMBER = 0x1;
    public final static byte DT_BOOL = 0x2;
    public final static byte DT_INTEGER = 0x8;

    protected String name = null;

    /**
     * Holds whatever was set: a String, Double, Integer, Boolean, HiddenString or any other
     * object; each getValueAs method picks its conversion by the runtime type.
     */
    private Object value = null;

    /**
     * Created on the first addAttribute call; until then it is null, and getAttributes returns
     * null.
     */
    private Properties attributes = null;

    /**
     * Null until the first child is added or _getNode runs; clear empties it but leaves the list
     * in place.
     */
    private LinkedList children = null;

    /**
     * Null for the root of a tree; set by addNode and addNodeToTop.
     */
    private ADOMNode parent = null;

    /**
     * Shared by every childless node; it is empty, so callers only ever see hasNext return false.
     */
    private final static Iterator EMPTY_ITERATOR = (new LinkedList()).iterator();

    private final static ADOMNode[] EMPTY_ARRAY = new ADOMNode[0];

    private final static boolean PRESERVE_WHITE_SPACE = true;

    /**
     *Returns a copy of this node whose child nodes are cloned recursively.
     *
     *<b>Note:</b> Node name, node value, and the attribute-list are
     *<i>not physically copied</i> in the clone.
     *
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference, including parent and attributes; only the
        // child list is replaced below.
        ADOMNode copy = (ADOMNode) super.clone();
        if (children != null) {
            // Each child is cloned in turn, so the whole subtree is copied and the copy keeps the
            // original child order.
            copy.children = new LinkedList();
            Iterator itr = children.iterator();
            while (itr.hasNext()) {
                ADOMNode n = (ADOMNode) itr.next();
                copy.children.addLast(n.clone());
            }
        }
        return copy;
    }

    public ADOMNode(String name) {
        this.name = name;
    }

    public ADOMNode(String name, String value) {
        this(name);
        // A String argument binds to setValue(Object), so the value is stored as the String
        // itself.
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getValue() {
        return getValueAsString();
    }

    public String getValueForXML() {
        // HiddenString values are masked here; every other value goes through getValueAsString.
        if (value instanceof HiddenString) {
            return "{HIDDEN_VALUE}";
        }
        return getValue();
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setValue(double value) {
        this.value = new Double(value);
    }

    public void setValue(int value) {
        this.value = new Integer(value);
    }

    public void setValue(boolean value) {
        this.value = new Boolean(value);
    }

    public Object getValueAsObject() {
        return value;
    }

    public String getValueAsString() {
        if (value == null) {
            return null;
        }
        // Doubles are formatted by EvalUtils.toStr; every other type uses its own toString.
        if (value instanceof Double) {
            return EvalUtils.toStr(value);
        }
        else {
            return value.toString();
        }
    }

    /**
     * Integers are returned as they are and booleans as 1 or 0; anything else is parsed from its
     * string form, and a parse failure gives 0. A Double 3.0 becomes "3.0", which parseInt
     * rejects, so the result is 0.
     */
    public int getValueAsInt() {
        if (value == null) {
            return 0;
        }
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof Boolean) {
            return (((Boolean) value).booleanValue() ? 1 : 0);
        }
        try {
            return Integer.parseInt(value.toString());
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Only Double, String, HiddenString and Boolean are converted; an Integer or any other type
     * falls through to 0, as does an unparsable string such as "abc".
     */
    public double getValueAsDouble() {
        if (value == null) {
            return 0;
        }
        if (value instanceof Double) {
            return ((Double) value).doubleValue();
        }
        if ( (value instanceof String) || (value instanceof HiddenString)) {
            try {
                return Double.parseDouble(value.toString());
            }
            catch (Exception ex) {
                return 0;
            }
        }
        if (value instanceof Boolean) {
            return (((Boolean) value).booleanValue() ? 1.0 : 0);
        }
        return 0;
    }

    /**
     * Strings match only the exact text "true", so "TRUE" gives false; doubles are true when above
     * zero, and any other type gives false.
     */
    public boolean getValueAsBoolean() {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ( ( (Boolean) value).booleanValue());
        }
        if ( (value instanceof String) || (value instanceof HiddenString)) {
            return (value.toString().equals("true"));
        }
        if (value instanceof Double) {
            return ((Double)value).doubleValue()>0;
        }
        return false;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public ADOMNode getParent() {
        return parent;
    }

    public void setParent(ADOMNode value) {
        parent = value;
    }

    /**
     * Follows parent links recursively until a node without a parent is reached.
     */
    public ADOMNode getRootNode() {
        if (parent == null) {
            return this;
        }
        return parent.getRootNode();
    }

    /**
     * Recurses to the root first so names are appended from the top down; the root's own name is
     * never written. For root r, child a and grandchild b this gives "/a/b".
     */
    private void getPath(ADOMNode node, StringBuffer sb) {
        if (node.parent != null) {
            getPath(node.parent, sb);
            sb.append("/");
            sb.append(node.name);
        }
    }

    /**
     * A root node yields "/" alone.
     */
    public String getPath() {
        if (parent == null) {
            return "/";
        }
        StringBuffer sb = new StringBuffer(25);
        getPath(this, sb);
        return sb.toString();
    }

    /**
     *Returns the first child with the specified name, or null if there is none
     */
    ADOMNode getFirstChild(String name) {
        if (children == null) {
            return null;
        }
        Iterator it = children.iterator();
        ADOMNode node;
        // Names need not be unique, so the earliest child with the name is returned.
        while (it.hasNext()) {
            node = (ADOMNode) it.next();
            if (node.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     *Returns the first child node, or null if there is none
     */
    public ADOMNode getFirstChild() {
        // An existing but empty list also counts as having no child.
        if (children == null || children.isEmpty()) {
            return null;
        }
        return (ADOMNode) children.getFirst();
    }

    public String addAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new Properties();
        }
        // Properties.setProperty returns the previous value for this name, or null if there was
        // none.
        return (String) attributes.setProperty(name, value);
    }

    public String removeAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        // An emptied table stays in place, so getAttributes then returns an empty Properties
        // rather than null.
        return (String)attributes.remove(name);
    }

    public String getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.getProperty(name);
    }

    public Properties getAttributes() {
        return attributes;
    }

    public int getAttributeCount() {
        if (attributes == null) {
            return 0;
        }
        return attributes.size();
    }

    /**
     * Sets the parent link before appending; equal names are allowed, and name lookups later
     * return the earliest of them.
     */
    public void addNode(ADOMNode node) {
        if (children == null) {
            children = new LinkedList();
        }
        node.setParent(this);
        children.addLast(node);
    }

    /**
     *Adds the node as the first child, before the existing ones.
     */
    public void addNodeToTop(ADOMNode node) {
        if (children == null) {
            children = new LinkedList();
        }
        node.setParent(this);
        children.addFirst(node);
    }

    /**
     * LinkedList.remove matches through ADOMNode.equals, so the first child that deep-equals node
     * is removed even if it is a different object.
     */
    public boolean removeNode(ADOMNode node) {
        if (children == null) {
            return false;
        }
        return children.remove(node);
    }

    public void removeLast() {
         // LinkedList.removeLast throws NoSuchElementException when the list exists but is empty.
         if (children!=null) children.removeLast();
    }

    public Iterator getNodes() {
        if (children == null) {
            return EMPTY_ITERATOR;
        }
        // The iterator runs over the live child list, so changing the children during iteration,
        // other than through this iterator, makes it fail with ConcurrentModificationException.
        return children.iterator();
    }

    /**
     *Returns a new array of the child nodes, or an empty array,
     *if there are no children.
     */
    public ADOMNode[] getNodesArray() {
        // The shared zero-length array serves nodes without a list; otherwise a fresh array is
        // filled in list order.
        if (children == null) {
            return EMPTY_ARRAY;
        }
        ADOMNode[] result = new ADOMNode[children.size()];
        children.toArray(result);
        return result;
    }

    /**
     *Retrieves a sub-node for the specified node path. If the node is not found,
     *one is created as part of the node path. To see if a node exists without
     *creating it, use the <i>findNode()</i> method.
     *
     *@param nodePath String
     *@see #findNode(String)
     *@return ADOMNode
     */
    public ADOMNode getNode(String nodePath) {
        // both '/' and '.' are accepted as node path separators
        int x = nodePath.indexOf('/');
        // After the swap only '.' marks levels, so "a/b" and "a.b" reach the same node; a path
        // with no separator is looked up directly.
        if (x > -1) {
            nodePath = nodePath.replace('/', '.');
        }
        x = nodePath.indexOf('.');
        if (x == -1) {
            return _getNode(nodePath);
        }
        else {
            StringParser nodes = new StringParser(nodePath, '.');
            return getNodeRecurse(nodes);
        }
    }
    private ADOMNode getNodeRecurse(StringParser nodes) {
        ADOMNode result = null;
        // Each level is resolved on the node found or created at the level above; since _getNode
        // never returns null, the chain always reaches the last name.
        result = _getNode(nodes.nextItem());
        if (nodes.hasMore()) {
            result = result.getNodeRecurse(nodes);
        }
        return result;
    }
    /**
     * Always returns a node: the first child with the name, or a new valueless child appended when
     * none matches.
     */
    private ADOMNode _getNode(String name) {
        if (children == null) {
            children = new LinkedList();
        }
        boolean found = false;
        Iterator it = children.iterator();
        ADOMNode node = null;
        while (it.hasNext()) {
            node = (ADOMNode) it.next();
            if (node.getName().equals(name)) {
                return node;
            }
        }
        // The new node goes last through addNode, so its parent link points here.
        ADOMNode _new = new ADOMNode(name);
        addNode(_new);
        return _new;
    }

    /**
     *Finds the node that matches the specified node path without creating
     *any node. Returns null if any part of the specified <i>node path</i>
     *does not exist in the document tree.
     *
     *@param nodePath String
     *@see #getNode(String)
     *@return ADOMNode desired child node
     */
    public ADOMNode findNode(String nodePath) {
        ADOMNode result = null;
        // both '/' and '.' are accepted as node path separators
        int x = nodePath.indexOf('/');
        if (x > -1) {
            nodePath = nodePath.replace('/', '.');
        }
        x = nodePath.indexOf('.');
        // Separators are handled as in getNode, but _findNode returns null instead of creating a
        // node.
        if (x == -1) {
            return _findNode(nodePath);
        }
        else {
            StringParser nodes = new StringParser(nodePath, '.');
            return findNodeRecurse(nodes);
        }
    }
    private ADOMNode findNodeRecurse(StringParser nodes) {
        ADOMNode result = null;
        result = _findNode(nodes.nextItem());
        // A null result ends the walk, so "a.x.b" on a node whose child a has no x gives null
        // without looking for b.
        if (result != null && nodes.hasMore()) {
            result = result.findNodeRecurse(nodes);
        }
        return result;
    }
    private ADOMNode _findNode(String name) {
        if (children == null) {
            return null;
        }
        Iterator it = children.iterator();
        ADOMNode node = null;
        while (it.hasNext()) {
            node = (ADOMNode) it.next();
            if (node.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     *Returns true, if one of the sub-nodes matches specified nodeName
     *
     *@param nodeName String
     *@return boolean true, if child node exists
     */
    public boolean hasChild(String nodeName) {
        // getNodes yields an empty iterator for a node without children, so the answer is then
        // false.
        boolean found = false;
        Iterator it = getNodes();
        ADOMNode node = null;
        while (it.hasNext()) {
            node = (ADOMNode) it.next();
            if (node.getName().equals(nodeName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     *Returns first sub-node with specified node name, or null if no matching
     *child node is found
     */
    public ADOMNode getSubNode(String name) {
        if (children == null) {
            return null;
        }
        Iterator it = getNodes();
        ADOMNode node = null;
        while (it.hasNext()) {
            node = (ADOMNode) it.next();
            if (node.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

// PROPERTY TRANSLATION FUNCTIONS

    public String getNodeValue(String nodePath) {
        // A missing node and a node with a null value both give "", so the result cannot tell them
        // apart from an empty-string value.
        ADOMNode node = findNode(nodePath);
        if (node == null) {
            return "";
        }
        String result = node.getValue();
        if (result == null) {
            return "";
        }
        return result;
    }

    /**
     * Covers direct children only; null values become "", and when two children share a name the
     * later one overwrites the earlier in the table.
     */
    public Properties getNodeValues() {
        Properties props = new Properties();
        Iterator it = getNodes();
        while (it.hasNext()) {
            ADOMNode child = (ADOMNode) it.next();
            String val = "";
            if (child.getValue() != null) {
                val = child.getValue();
            }
            props.setProperty(child.getName(), val);
        }
        return props;
    }

    /**
     * getNode creates any missing level, so the value is always set; "a.b" on an empty node
     * creates a and then b under it.
     */
    public ADOMNode setNodeValue(String nodePath, String value) {
        ADOMNode node = getNode(nodePath);
        node.setValue(value);
        return node;
    }

    /**
     * Each key is used as a node path, so a key such as "x.y" sets a nested node; null props does
     * nothing.
     */
    public void setNodeValues(Properties props) {
        if (props == null) {
            return;
        }
        // keySet comes from the underlying Hashtable and holds only this table's own keys, not
        // those of any defaults table.
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String val;
            ADOMNode child = getNode(key);
            if (child != null) {
                val = props.getProperty(key);
                child.setValue(val);
            }
        }
    }

    public int getNodeCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    public void clear() {
        // Each subtree is cleared depth first, then the child is removed through the iterator, the
        // only removal allowed mid-iteration. The list stays, empty rather than null, so toXml
        // afterwards writes "<x></x>" instead of "<x/>".
        Iterator it = getNodes();
        ADOMNode node;
        while (it.hasNext()) {
            node = (ADOMNode) it.next();
            node.clear();
            it.remove();
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[ name: " + name);
        buffer.append(", value: " + value);
        buffer.append(", attributes: " + attributes);
        buffer.append(", children (size): " + getNodeCount());
        // The parent is printed through its own toString, which prints its parent in turn, so the
        // text includes every ancestor up to the root.
        buffer.append(", parent: " + parent);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     *Compares name, value, attributes, child-count, and
     *deep iteration of child nodes for equality
     *
     *@param obj Object
     *@return boolean result of the comparison
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        ADOMNode another = null;
        if (obj instanceof ADOMNode) {
            another = (ADOMNode) obj;
        }
        else {
            return false;
        }
        boolean namesAreEqual;
        boolean valuesAreEqual;
        // Both names must be non-null and equal, so two unnamed nodes are never equal.
        namesAreEqual = (name != null && another.getName() != null && name.equals(another.getName()));
        // Values compare by their string forms, so an Integer 1 and a String "1" count as equal.
        valuesAreEqual = ( (value == null && another.value == null) || (value != null && another.getValue() != null && getValueAsString().equals(another.getValueAsString())));
        boolean nodeCountsAreEqual;
        nodeCountsAreEqual = (getNodeCount() == another.getNodeCount());
        boolean attributeCountsAreEqual;
        attributeCountsAreEqual = (getAttributeCount() == another.getAttributeCount());
        if ( ! (namesAreEqual && valuesAreEqual && nodeCountsAreEqual && attributeCountsAreEqual)) {
            return false;
        }
        // Attribute tables are compared only when non-empty; their sizes were already checked
        // above.
        if (getAttributeCount() != 0) {
            Properties anotherAttrs = another.getAttributes();
            boolean attributesAreEqual;
            attributesAreEqual = (attributes != null && anotherAttrs != null && attributes.equals(anotherAttrs));
            if ( ! attributesAreEqual) {
                return false;
            }
        }
        // Order does not matter: each child here must deep-equal at least one child of the other
        // node, and the inner loop keeps scanning after a match.
        if (getNodeCount() != 0) {
            Iterator it = children.iterator();
            ADOMNode node;
            while (it.hasNext()) {
                node = (ADOMNode) it.next();
                Iterator it2;
                boolean foundAndEquals = false;
                it2 = another.getNodes();
                ADOMNode anotherNode;
                while (it2.hasNext()) {
                    anotherNode = (ADOMNode) it2.next();
                    if (node.equals(anotherNode)) {
                        foundAndEquals = true;
                    }
                }
                if ( ! foundAndEquals) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *Sorts only first level nodes according to passed criteria.
     *The sort parameters of one sort key are separated with commas,
     *and the sort keys are separated with semi-colons (;).
     *
     * @param sortParams - format like <i>[node name],[order],[is_numeric]</i>;
     *<i>[node name],[order],[is_numeric]</i>; For example:  <i>"name,d,false;address,a,true"</i>
     */
    public void sort(String sortParams) {
        // Nothing happens without children or with a blank definition.
        if (children == null || sortParams.trim().length() == 0) {
            return;
        }

        SortComparator scomp = new SortComparator(sortParams);
        // Collections.sort is stable, so children equal on every key keep their current order;
        // only direct children move.
        Collections.sort(children, scomp);

    }


    /**
     * Uses this node's own name and adds no line breaks or indentation.
     */
    public String toXml() {
        return _toXml(null, -1);
    }

    public String toXml(String tagName) {
        if (tagName == null || tagName.length() == 0) {
            // An empty or null tagName writes no tag for this node, only its value and children.
            return _toXml("", -1);
        }
        else {
            // The given tagName replaces this node's own name, e.g. an unnamed ADOM as <root>.
            return _toXml(tagName, -1);
        }
    }

    /**
     * Starts at depth 0, so the output begins with a line break and each nested level adds two
     * spaces.
     */
    public String toXmlWithIndent() {
        return _toXml(null, 0);
    }

    /**
     * A null tagName means this node's own name is used; an empty one means no tag at all. An
     * indent of -1 turns indenting off for the whole subtree. Root r with one empty child b at
     * indent 0 gives "\n<r>\n  <b/>\n</r>".
     */
    private String _toXml(String tagName, int indent) {
        StringBuffer buffer = new StringBuffer();
        ADOMNode child;
        // indent the opening tag
        if (indent > -1 && tagName == null) {
            // Only tags that use the node's own name are indented, so a caller-supplied tag starts
            // flush.
            buffer.append('\n');
            for (int i=0; i<indent; i++) {
                buffer.append("  ");
            }
        }
        String tname = null;
        if (tagName == null) {
            // A node with a null name and no tagName writes no tags, only its content.
            tname = name;
        }
        else if (tagName.length() > 0) {
            tname = tagName;
        }
        if (tname != null) {
            buffer.append("<" + tname);
            if (attributes != null) {
                // Properties keys come out in hash-table order, not the order they were added, so
                // attribute order in the output can differ.
                Iterator it = attributes.keySet().iterator();
                while (it.hasNext()) {
                    buffer.append(" ");
                    String attrname = (String) it.next();
                    buffer.append(attrname);
                    buffer.append("=\"");
                    buffer.append(PageUtils.encodeXMLAttributeValue(attributes.getProperty(attrname)));
                    buffer.append("\"");
                }
            }
        }
        // Content exists when the value is non-empty or a child list exists, even an empty one;
        // otherwise the element is closed as "<name/>".
        if ( (value != null && !value.equals("")) || (children != null)) {
            if (tname != null) {
                buffer.append(">");
            }
            if (value != null && !value.equals("")) {
                // The value is written through its own toString, so a Double 2.0 appears here as
                // "2.0".
                buffer.append(PageUtils.encodeXMLElementValue(value.toString()));
            }
            if (children != null) {
                Iterator it = children.iterator();
                while (it.hasNext()) {
                    child = (ADOMNode) it.next();
                    // Children always use their own names; the depth grows by one only when
                    // indenting is on.
                    buffer.append(child._toXml(null, indent>-1?indent+1:-1));
                }
            }
            if (tname != null) {
                // write the indentation for a "closing" tag
                if (children != null && indent>-1 && tagName == null) {
                    // The closing tag gets its own line only when there are children, so an
                    // element with just a value closes on the same line.
                    buffer.append('\n');
                    for (int i=0; i<indent; i++) {
                        buffer.append("  ");
                    }
                }
                buffer.append("</" + tname + ">");
            }
        }
        else {
            if (tname != null) {
                buffer.append("/>");
            }
        }
        return buffer.toString();
    }

    /**
     *Normalization consists of simply trimming string, removing the first
     *'/', and replacing all remaining instances of '/' with '.'
     */
    private String normalize(String nodePath) {
        if (nodePath == null) {
            return nodePath;
        }
        // Trims, then drops one leading '/', so " /a/b " becomes "a.b"; a null path is returned as
        // it is.
        String result = new String(nodePath.trim());
        if (result.startsWith("/")) {
            result = result.substring(1);
        }
        // the replace() method returns the original string
        // if it does not need conversion
        return result.replace('/', '.');
    }

    private String[] nodeNames(String nodePath) {
        nodePath = normalize(nodePath);
        LinkedList nodeList = new LinkedList();
        // StringTokenizer skips empty tokens, so "/a//b" yields just "a" and "b".
        StringTokenizer st = new StringTokenizer(nodePath, ".");
        while (st.hasMoreTokens()) {
            nodeList.addLast(st.nextToken());
        }
        String[] result = new String[nodeList.size()];
        nodeList.toArray(result);
        return result;
    }

    public static void main(String [] args) throws Exception {
        testGetNode();
    }

    /**
     * Sets a value on aaa and then on bbb beneath it, then prints both lookups and the indented
     * XML.
     */
    static void testGetNode() throws Exception {
        ADOMNode root = new ADOMNode("root");
        root.setNodeValue("aaa", "aaa value");
        root.setNodeValue("aaa.bbb", "bbb value");
        System.out.println("aaa ---> "+root.findNode("aaa"));
        System.out.println("bbb ---> "+root.findNode("aaa.bbb"));
        System.out.println(root.toXmlWithIndent());
    }

    static void testSort() throws Exception {
        ADOMNode root = new ADOMNode("root");
        ADOMNode item;
        item = new ADOMNode("item");
        item.setNodeValue("NAME", "AAA");
        item.setNodeValue("PRICE", "12.34");
        root.addNode(item);
        item = new ADOMNode("item");
        item.setNodeValue("NAME", "AAA");
        item.setNodeValue("PRICE", "12.36");
        root.addNode(item);
        item = new ADOMNode("item");
        item.setNodeValue("NAME", "AAA");
        item.setNodeValue("PRICE", "48.2");
        root.addNode(item);
        item = new ADOMNode("item");
        item.setNodeValue("NAME", "BBB");
        item.setNodeValue("PRICE", "0.34");
        root.addNode(item);
        item = new ADOMNode("item");
        item.setNodeValue("NAME", "BBB");
        item.setNodeValue("PRICE", "22");
        root.addNode(item);

        // 'd' selects descending order and "1" counts as numeric, so the items print as BBB 22,
        // BBB 0.34, AAA 48.2, AAA 12.36, AAA 12.34.
        root.sort("NAME,d,false;PRICE,d,1");
        Iterator itr = root.getNodes();
        while (itr.hasNext()) {
            item = (ADOMNode)itr.next();
            System.out.println(""+item.getNodeValue("NAME")+"  -  "+item.getNodeValue("PRICE"));
        }
    }

}
