package org.obsara.startable;

import org.obsara.config.ConfigParameterException;
import org.obsara.log.LoggerException;

public class StartableManager {

  /**
   * Not instantiable; only the static method is used.
   */
  private StartableManager() {
  }

  /**
   * Builds the context of a startable, with the logger of its configuration.
   * @param config Configuration of the startable.
   * @return StartableContext to be passed to Startable.doStart.
   * @throws ConfigParameterException
   * @throws LoggerException
   */
  public static StartableContext getStartableContext(StartableConfig config) throws ConfigParameterException, LoggerException {
    StartableContext context = new StartableContext();
    // The config name becomes the logger id and the unit name the resource bundle name.
    context.setLogger(config.getName(), config.getLogDefinition(), config.getUnitName());
    return context;
  }
}
