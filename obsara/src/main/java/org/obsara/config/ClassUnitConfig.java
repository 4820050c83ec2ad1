package org.obsara.config;

import java.util.HashMap;

import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;
import org.obsara.servlet.ObsaRaRequest;

/**
 * Configuration of a unit that names the class it runs (action services, startables). The nodes
 * <code>class</code>, <code>unitname</code>, <code>debug</code> and <code>log</code> are kept in
 * fields; every other node is a parameter of the unit, read with getParameter, which never returns
 * null.
 */
public abstract class ClassUnitConfig extends Config {

  private String className = null;
  private ConfigParameter unitname = null;
  private ConfigParameter debug = null;
  private LogConfigParameter logConfig = null;

  /**
   * @param classNameMissing key of the error raised when the unit has no <code>class</code> node
   */
  protected ClassUnitConfig(ConfigUnit unit, String classNameMissing) throws ConfigurationException {
    super(unit, false);
    parse(unit.getConfigNodeList(), classNameMissing);
  }

  private void parse(ConfigNodeList nodelist, String classNameMissing) throws ConfigurationException {
    for (int i = 0; i < nodelist.size(); i++) {
      ConfigNode node = nodelist.get(i);
      String name = node.getName();
      // Names are compared case-sensitively. A repeated node keeps its last value, and this also
      // applies to parameters.
      if (name.equals("unitname")) {
        unitname = new ConfigParameter("unitname", node.getValue());
      } else if (name.equals("debug")) {
        debug = new ConfigParameter("debug", node.getValue());
      } else if (name.equals("log")) {
        logConfig = new LogConfigParameter(node.getElement());
      } else if (name.equals("class")) {
        className = node.getValue();
      } else {
        // Created only when the first node that is not a reserved one appears.
        if (params == null) {
          params = new HashMap();
        }
        params.put(name, new ConfigParameter(name, node.getValue()));
      }
    }

    // Checked after all nodes are read, so the class node may appear in any position.
    if (className == null) {
      throw new ConfigurationException(classNameMissing, new String[] {getName()}, null);
    }
  }

  public String getClassName() {
    return className;
  }

  public String getUnitName(ObsaRaRequest request) throws ConfigParameterException {
    // Null when the unit has no unitname node.
    return (unitname == null ? null : unitname.resolve(request).stringValue(null));
  }

  public int getDebug(ObsaRaRequest request) throws ConfigParameterException {
    return (debug == null ? 0 : debug.resolve(request).intValue(0));
  }

  public LogDefinition getLogDefinition(ObsaRaRequest request) throws ConfigParameterException {
    // Without a log node, a DefaultLogger definition at the unit's debug level is used.
    return (logConfig == null ? new LogDefinition("DefaultLogger", getDebug(request)) : logConfig.getLogDefinition(request));
  }
}
