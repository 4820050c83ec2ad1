package org.obsara.action;

import org.obsara.config.ClassUnitConfig;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;

/**
 * Configuration of an action service (config unit type <code>actionService</code>); its values are
 * resolved with the request of the call.
 */
public class ActionServiceConfig extends ClassUnitConfig {

  /**
   * Builds the config from an actionService unit. The string is a message key handed to
   * ClassUnitConfig.
   */
  public ActionServiceConfig(ConfigUnit unit) throws ConfigurationException {
    super(unit, "ACTION_SERVICE_CLASS_NAME_MISSING");
  }
}
