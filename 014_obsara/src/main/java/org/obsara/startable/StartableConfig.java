package org.obsara.startable;

import java.util.HashMap;

import org.obsara.config.Config;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigNodeList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;

/**
 * Configuration of a startable (config unit type <code>startable</code>). The nodes
 * <code>class</code>, <code>unitname</code>, <code>debug</code> and <code>log</code> are kept in
 * fields; every other node is a parameter. Values are resolved without a request.
 */
public class StartableConfig extends Config {

  private String className = null;
  private ConfigParameter unitname = null;
  private ConfigParameter debug = null;
  private LogConfigParameter logConfig = null;

  public StartableConfig(ConfigUnit unit) throws ConfigurationException {
    super(unit, false);
    parse(unit.getConfigNodeList());
  }

  private void parse(ConfigNodeList nodelist) throws ConfigurationException {
    for (int i = 0; i < nodelist.size(); i++) {
      ConfigNode node = nodelist.get(i);
      String name = node.getName();
      if (name.equals("unitname")) {
        unitname = new ConfigParameter("unitname", node.getValue());
      } else if (name.equals("debug")) {
        debug = new ConfigParameter("debug", node.getValue());
      } else if (name.equals("log")) {
        logConfig = new LogConfigParameter(node.getElement());
      } else if (name.equals("class")) {
        className = node.getValue();
      } else {
        if (params == null) {
          params = new HashMap();
        }
        params.put(name, new ConfigParameter(name, node.getValue()));
      }
    }

    if (className == null) {
      throw new ConfigurationException("STARTABLE_CLASS_NAME_MISSING", new String[] {getName()}, null);
    }
  }

  public String getClassName() {
    return className;
  }

  public String getUnitName() throws ConfigParameterException {
    return (unitname == null ? null : unitname.resolve(null).stringValue(null));
  }

  public int getDebug() throws ConfigParameterException {
    return (debug == null ? 0 : debug.resolve(null).intValue(0));
  }

  public LogDefinition getLogDefinition() throws ConfigParameterException {
    return (logConfig == null ? new LogDefinition("DefaultLogger", getDebug()) : logConfig.getLogDefinition(null));
  }
}
