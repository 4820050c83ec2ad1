/*
 * Parses a process template element into access control, logging and an ordered list of calls.
 * Direct children named callProcess, callQueryProcess and callTemplate become call definitions in
 * document order, with this config as their parent. accessControl and log children are kept as
 * parameters resolved per request, and a later one replaces an earlier one. Other children are
 * ignored.
 */
package org.obsara.process;

import org.obsara.config.ConditionalList;
import org.obsara.config.Config;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;
import org.obsara.security.AccessControlConfigParameter;
import org.obsara.security.AccessControlDefinition;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessTemplateConfig extends Config {
  protected String pageName;
  protected ConditionalList callList = null;
  protected AccessControlConfigParameter accp = null;
  private LogConfigParameter logConfig = null;

  public ProcessTemplateConfig(ConfigUnit unit) throws ConfigurationException {
    super(unit, false);
    // With a null unit nothing is parsed, so pageName and callList stay null.
    if(unit != null) {
      pageName = unit.getPageName();
      parse(unit.getElement());
    }
  }

  private void parse(Element elm) throws ConfigurationException {
    if(callList == null)
    { callList = new ConditionalList(); }
    NodeList nlist = elm.getChildNodes();
    for(int i=0; i<nlist.getLength(); i++) {
      Node node = nlist.item(i);
      // Node names are compared for every node type. Text and comment nodes have DOM names such as
      // "#text", so they never match.
      if(node.getNodeName().equals("accessControl")) {
        accp = new AccessControlConfigParameter((Element)node); }
      else
      if(node.getNodeName().equals("log")) {
        logConfig = new LogConfigParameter((Element)node); }
      else
      if(node.getNodeName().equals("callProcess")) {
        callList.add(new ProcessCallDefinition((Element)node, this)); }
      else
      if(node.getNodeName().equals("callQueryProcess")) {
        callList.add(new QueryProcessCallDefinition((Element)node, this)); }
      else
      if(node.getNodeName().equals("callTemplate")) {
        callList.add(new ProcessTemplateCallDefinition((Element)node, this)); }
    }
  }

  public AccessControlDefinition getAccessControlDefinition(ObsaRaRequest request) throws ConfigParameterException {
    // Returns null for a template without an accessControl child; callers decide what that means.
    if(accp == null) { return null; }
    return accp.getAccessControlDefinition(request);
  }

  public LogDefinition getLogDefinition(ObsaRaRequest request) throws ConfigParameterException {
    // Returns null when the template has no log child.
    return (logConfig == null)? null: logConfig.getLogDefinition(request);
  }

}
