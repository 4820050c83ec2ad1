/*
 * Holds the optional logger name and level of a log element as unresolved ConfigParameters and
 * resolves them for each request into a LogDefinition.
 */
package org.obsara.log;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;

/**
 * Log Configuration Parameter
 */
public class LogConfigParameter {

  private ConfigParameter loggerName = null;
  private ConfigParameter level = null;

  public LogConfigParameter(Element elm) throws ConfigParameterException {
    parse(elm);
  }

  public LogConfigParameter(ConfigParameter loggerName, ConfigParameter level) {
    this.loggerName = loggerName;
    this.level = level;
  }

  public void parse(Element elm) throws ConfigParameterException {
    // A missing or empty attribute leaves the parameter null, which later selects the default.
    String s = elm.getAttribute("logger");
    if (s.length() > 0)
      loggerName = new ConfigParameter("loggerName", s);

    s = elm.getAttribute("level");
    if (s.length() > 0)
      level = new ConfigParameter("level", s);
  }

  public LogDefinition getLogDefinition(ObsaRaRequest request) throws ConfigParameterException {
    // An unset parameter gives "DefaultLogger" or level 0, and the same values are passed as
    // fallbacks when a set parameter is resolved.
    return new LogDefinition(loggerName == null ? "DefaultLogger" :
        loggerName.resolve(request).stringValue("DefaultLogger"),
                             level == null ? 0 : level.resolve(request).intValue(0));
  }


}
