package org.obsara.datasrc;

import org.obsara.adom.ADOM;
import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;

public class DataSourceManager {
  private DataSourceManager() {
  }

  /**
   * Gets the DataSourceConfig object given the name of the ADOM.
   * @param name Name of the ADOM.
   * @return DataSourceConfig object for the ADOM name, or null if none is configured.
   */
  public static DataSourceConfig getDataSourceConfig(String name) throws ConfigurationException {
    // The unit is parsed lazily the first time it is seen as new, and the result is cached as the
    // unit's data object.
    ConfigUnit unit = ConfigCache.getUnit("dataSource", name);
    if (unit == null) {
      return null;
    }
    if (unit.isNew()) {
      parse(unit);
    }
    return (DataSourceConfig) unit.getDataObject();
  }

  /**
   * Gets the DataSourceConfig object given the name of the ADOM.
   * The name is first looked up in the current configuration scope of the request,
   * then as it is.
   * @param request ObsaRaRequest object.
   * @param name Name of the data source to be instantiated.
   * @return DataSourceConfig object for the given name, or null if none is configured.
   * @throws ConfigurationException
   */
  public static DataSourceConfig getDataSourceConfig(ObsaRaRequest request, String name) throws ConfigurationException {

    // Look in the current configuration scope.
    String currentConfigName = request.getConfigurationScope();
    // A scope-qualified name such as "scopeA.orders" shadows the plain "orders".
    ConfigUnit unit = ConfigCache.getUnit("dataSource", currentConfigName + '.' + name);

    // Look up the plain name.
    if (unit == null) {
      unit = ConfigCache.getUnit("dataSource", name);
    }

    if (unit == null) {
      return null;
    }
    if (unit.isNew()) {
      parse(unit);
    }
    return (DataSourceConfig)unit.getDataObject();
  }

  /**
   * Parses the configuration unit and stores the resulting
   * DataSourceConfig as the unit's data object.
   * @param unit ConfigUnit to be parsed.
   * @throws ConfigurationException
   */
  private static synchronized void parse(ConfigUnit unit) throws ConfigurationException {
    DataSourceConfig dsconfig = new DataSourceConfig(unit);
    unit.setDataObject(dsconfig);
  }

  /**
   * Runs the DataService to fill the given ADOM.
   * @param serviceName Name of the DataService class to be executed.
   * @throws ServiceException
   */
  public static void runDataService(String serviceName, ADOM adom, DataServiceContext dsc) throws ServiceException {
    try {
      // The class needs a public no-argument constructor; a new instance is created on every call.
      DataService service = (DataService) Class.forName(serviceName).newInstance();
      service.doService(adom, dsc);
    } catch (InstantiationException ex) {
      throw new ServiceException(ex);
    } catch (IllegalAccessException ex) {
      throw new ServiceException(ex);
    } catch (ClassNotFoundException cnfe) {
      throw new ServiceException("DATA_SERVICE_CLASS_MISSING", new String[] { serviceName }, cnfe );
    }
  }
}
