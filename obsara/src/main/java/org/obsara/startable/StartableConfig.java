/*
 * Wraps a startable config unit and offers no-argument getters for its unit name, debug level and
 * log definition, each passing null to the inherited overload.
 */
package org.obsara.startable;

import org.obsara.config.ClassUnitConfig;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.log.LogDefinition;

/**
 * Configuration of a startable (config unit type <code>startable</code>). Values are resolved
 * without a request.
 */
public class StartableConfig extends ClassUnitConfig {

  public StartableConfig(ConfigUnit unit) throws ConfigurationException {
    // The message key goes to ClassUnitConfig along with the unit.
    super(unit, "STARTABLE_CLASS_NAME_MISSING");
  }

  public String getUnitName() throws ConfigParameterException {
    return getUnitName(null);
  }

  public int getDebug() throws ConfigParameterException {
    return getDebug(null);
  }

  public LogDefinition getLogDefinition() throws ConfigParameterException {
    return getLogDefinition(null);
  }
}
