/*
 * Describes a callQueryProcess element: an outputTo parameter resolved per request, plus nested
 * calls of the same three kinds a template accepts, so query calls can nest to any depth. execute
 * is not supported on this class.
 */
package org.obsara.process;

import org.obsara.config.ConditionalList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QueryProcessCallDefinition extends CallDefinition {
  private ConfigParameter outputTo;
  private ConditionalList callList;

  public QueryProcessCallDefinition(Element elm, Object parent) throws ConfigurationException {
    super(elm, parent);
    parse(elm);
    // prepareProcessConfig runs only after the nested calls have been parsed.
    prepareProcessConfig();
  }

  public java.util.HashMap getProcessCallParams() {
    return getParams();
  }

  private void parse(Element elm) throws ConfigurationException {
    // A missing outputTo attribute gives an empty string, as DOM getAttribute returns for absent
    // attributes.
    outputTo = new ConfigParameter("outputTo", elm.getAttribute("outputTo"));
    NodeList nlist = elm.getChildNodes();
    for(int i=0; i<nlist.getLength(); i++) {
      Node node = nlist.item(i);
      // Only element children are considered, so text and comments between calls are skipped.
      if(node.getNodeType() == Node.ELEMENT_NODE) {
        if(node.getNodeName().equals("callProcess")) {
          // callList is created only when a nested call exists, so getCallList returns null for a
          // call without children.
          if(callList == null) { callList = new ConditionalList(); }
          callList.add(new ProcessCallDefinition((Element)node, this)); }
        else
        if(node.getNodeName().equals("callQueryProcess")) {
          if(callList == null) { callList = new ConditionalList(); }
          callList.add(new QueryProcessCallDefinition((Element)node, this)); }
        else
        if(node.getNodeName().equals("callTemplate")) {
          if(callList == null) { callList = new ConditionalList(); }
          callList.add(new ProcessTemplateCallDefinition((Element)node, this)); }
      }
    }
  }

  public String getOutputTo(ObsaRaRequest request) throws ConfigParameterException {
    // Resolved against the given request on every call.
    return outputTo.resolve(request).stringValue(null);
  }

  protected ConditionalList getCallList() { return callList; }


  @Override
  public void execute(ObsaRaRequest request, CallInstance ci, ProcessRecord prec) throws ProcessException {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
