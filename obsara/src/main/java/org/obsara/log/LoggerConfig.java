/*
 * Reads one logger section of the configuration: the class to instantiate, an optional log pattern
 * and log file, a scope letter, and any other nodes as named parameters. The no-argument
 * constructor builds an empty config whose file is set through setLogFile, as LoggerManager does
 * for the system logger. The getters resolve the pattern and the file against a request and return
 * null when they are not configured.
 */
package org.obsara.log;

import java.util.HashMap;

import org.obsara.config.Config;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigNodeList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.DOMException;

public class LoggerConfig extends Config {

  private String className = null;
  private ConfigParameter logPattern;
  private ConfigParameter logFile = null;
  private char scope = 'r';

  public LoggerConfig(ConfigUnit unit) throws ConfigurationException {
    super(unit, false);
    parse(unit.getConfigNodeList());
  }

  public LoggerConfig() throws ConfigurationException {
    super(null, false);
  }


  protected void setLogFile(String fileName) {
    logFile = new ConfigParameter("logFile", fileName);
  }



  /**
   * Controls how the values of extra parameter nodes are read, and subclasses can override it.
   */
  protected String getNodeValue(ConfigNode node) throws DOMException {
    return node.getValue();
  }


  private void parse(ConfigNodeList nodelist) throws ConfigurationException {
    for (int i = 0; i < nodelist.size(); i++) {
      ConfigNode node = nodelist.get(i);
      String name = node.getName();
      if (name.equals("logPattern"))
        logPattern = new ConfigParameter("logPattern", node.getValue());
      else if (name.equals("logFile"))
        logFile = new ConfigParameter("logFile", node.getValue());
      else if (name.equals("scope"))
        scope = (node.getValue().toLowerCase() + " ").charAt(0);
      else if (name.equals("class"))
        className = node.getValue();
      else {
        if (params == null)
          params = new HashMap();
        params.put(name, new ConfigParameter(name, getNodeValue(node)));
      }
    }

    // Scope keeps the first letter of the lowercased value. The appended space makes an empty
    // value give ' ', which, like any letter other than r, s or a, falls back to 'r'. For example,
    // "Session" gives 's'.
    if (scope != 'r' && scope != 's' && scope != 'a')
      scope = 'r';

    // A section without a class node is rejected, with getName() passed as the message argument.
    if (className == null)
      throw new ConfigurationException("LOGGER_CLASS_NAME_MISSING", new String[] {getName()}, null);
  }

  public String getClassName() {
    return className;
  }

  public char getScope() {
    return scope;
  }


  public String getLogPattern(ObsaRaRequest request) throws ConfigParameterException {
    return (logPattern == null) ? null : logPattern.resolve(request).stringValue(null);
  }
  public String getLogFileName(ObsaRaRequest request) throws ConfigParameterException {
    return (logFile == null) ? null : logFile.resolve(request).stringValue(null);
  }

}
