/*
 * Wraps a DOM node for config reading: a param element is named by its name attribute and any
 * other node by its tag, and the value is the first child's node value, or an empty string when
 * there are no children.
 */
package org.obsara.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigNode {

  private Node node;

  public ConfigNode(Node node) {
    this.node = node;
  }

  public Node getNode() {
    return node;
  }

  public Element getElement() {
    return (Element)node;
  }

  public String getName() {
    String nodeName = node.getNodeName();
    if (nodeName.equals("param")) {
      return ((Element)node).getAttribute("name");
    } else {
      return nodeName;
    }
  }

  public String getValue() {
    Node n = node.getFirstChild();
    if (n == null) {
      return "";
    }
    return n.getNodeValue();
  }

  public String getAttribute(String name) {
    return getElement().getAttribute(name);
  }

}
