package org.obsara.action;

import java.io.IOException;

import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.log.LoggerException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public class ActionServiceManager {

  private ActionServiceManager() {
  }

  /**
   * Gets the configuration of the action service of the given name.
   * @param name Name of the action service.
   * @return ActionServiceConfig of the service, or null if none is configured.
   * @throws ConfigurationException
   */
  public static ActionServiceConfig getActionServiceConfig(String name) throws ConfigurationException {
    ConfigUnit unit = ConfigCache.getUnit("actionService", name);
    // A name with a colon is taken by ConfigCache as a whole key, which can name a unit of another type.
    if (unit == null || !unit.getType().equals("actionService")) {
      return null;
    }
    // A unit marked new gets its ActionServiceConfig built and stored on it; otherwise the stored
    // config is reused.
    if (unit.isNew()) {
      parse(unit);
    }
    return (ActionServiceConfig) unit.getDataObject();
  }

  /**
   * Synchronized on the class, so config objects are never built by two threads at once.
   */
  private static synchronized void parse(ConfigUnit unit) throws ConfigurationException {
    ActionServiceConfig asconfig = new ActionServiceConfig(unit);
    unit.setDataObject(asconfig);
  }

  protected static ActionService loadService(String className) throws ConfigurationException {
    try {
      // Creates a new instance on each call through the public no-argument constructor. A class
      // that is not an ActionService fails the cast with ClassCastException.
      return (ActionService) Class.forName(className).newInstance();
    } catch (InstantiationException ex) {
      throw new ConfigurationException(ex);
    } catch (IllegalAccessException ex) {
      throw new ConfigurationException(ex);
    } catch (ClassNotFoundException ex) {
      throw new ConfigurationException("UNABLE_TO_LOAD_ACTION_SERVICE_CLASS", new String[] {className}, ex);
    }
  }

  /**
   * Runs the action service configured under the given name.
   * @param serviceName Name of the action service, as taken from the URL.
   * @param request ObsaRaRequest to be served.
   * @throws ServiceException if no action service of that name is configured, or it fails.
   * @throws IOException
   */
  public static void runActionService(String serviceName, ObsaRaRequest request) throws ServiceException, IOException {
    ActionServiceConfig asconfig = getActionServiceConfig(serviceName);
    if (asconfig == null) {
      throw new ServiceException("ACTION_SERVICE_MISSING", new String[] {serviceName}, null);
    }

    ActionServiceContext asc = new ActionServiceContext();
    asc.setRequest(request);
    asc.setActionServiceConfig(asconfig);
    try {
      // The logger id is the service name, and the unit name is passed as the resource bundle
      // name.
      asc.setLogger(serviceName, asconfig.getLogDefinition(request), asconfig.getUnitName(request));
    } catch (LoggerException ex) {
      throw new ServiceException(ex);
    }

    ActionService service = loadService(asconfig.getClassName());
    try {
      service.doService(asc);
    } finally {
      // The logger is finalized even when the service throws.
      asc.logger.finalize();
    }
  }
}
