/*
 * Holds the state of one page area: the page and area names that identify it, its HTML and DOM
 * node, and a style sequence number from which a CSS class prefix is derived. Areas are matched by
 * page and area name through the two-argument equals.
 */
package org.obsara.mmcomp.ajax;

import org.w3c.dom.Node;

/**
 * Holds the page name, area name, HTML, DOM node and style settings of an area.
 */

public class SourceArea {

  private String pageName = null;
  private String areaName = null;
  private String html = null;
  private boolean generated = false;
  private Node node = null;
  private String styleSequence = null;
  private String classPrefix = null;
  private boolean firstTimeForStyles = false;
  
  public void setPageName(String name) {
    pageName = name;
  }

  public String getPageName() {
    return pageName;
  }

  public void setAreaName(String name) {
    areaName = name;
  }

  public String getAreaName() {
    return areaName;
  }
  
  public void setNode(Node node) {
    this.node = node;
  }
  
  public Node getNode() {
    return node;
  }

  /**
   * Stores the number as text and derives the class prefix from it, so seq 3 gives style sequence
   * "3" and prefix "x3". This variant leaves the first-time flag at its previous value.
   */
  public void setStyleSequence(int seq) {
    styleSequence = seq + "";
    classPrefix = "x" + seq;
  }
  
  public void setStyleSequence(int seq, boolean firstTime) {
    styleSequence = seq + "";
    classPrefix = "x" + seq;
    this.firstTimeForStyles = firstTime;
  }
  
  public String getStyleSequence() {
    return styleSequence;
  }
  
  public String getClassPrefix() {
    return classPrefix;
  }
  
  public boolean firstTimeForStyles() {
    return firstTimeForStyles;
  }
  
  public void setHtml(String html) {
    this.html = html;
  }

  public String getHtml() {
    return html;
  }

  /**
   * Overloads rather than overrides Object.equals, so collections do not use it. Both stored names
   * must be set, since they are dereferenced.
   */
  public boolean equals(String pageName, String areaName) {
    if ( this.pageName.equals(pageName)
        && this.areaName.equals(areaName) ) {
      return true;
    }
    else {
      return false;
    }
  }
  
} // SourceArea
