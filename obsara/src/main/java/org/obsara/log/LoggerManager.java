package org.obsara.log;

import java.util.Stack;

import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;

/**
 * LoggerManager is a static class for getting Logger objects
 */

public class LoggerManager {


  private LoggerManager() {
  }

  private static LoggerConfig getLoggerConfig(String name) throws ConfigurationException {

    ConfigUnit unit = ConfigCache.getUnit("logger", name);
    if (unit == null)
      return null;

    if (unit.isNew())
      parse(unit);

    return (LoggerConfig) unit.getDataObject();
  }

  /**
   * Synchronized so that concurrent requests do not parse the same new unit at the same time.
   */
  private synchronized static void parse(ConfigUnit unit) throws ConfigurationException {

    LoggerConfig config = new LoggerConfig(unit);
    unit.setDataObject(config);
  }



  /**
   * Get logger
   *
   * @param loggerName The logger name defined in the logger section of the system configuration
   */
  public static Logger getLogger(String loggerName) throws LoggerException {
    return getLogger(null, loggerName);
  }


  private static String getParentLoggerName(ObsaRaRequest request) {
    if (request == null)
      return null;

    // Takes the first non-default logger name found on the "logdef" stack, starting from index 0,
    // so a DefaultLogger follows an enclosing definition.
    Stack stack = request.getStack("logdef");
    if (stack != null) {
      LogDefinition logdef;

      for (int i = 0; i < stack.size(); i++) {
        logdef = (LogDefinition) stack.get(i);
        if (logdef != null) {
          // "DefaultLogger" entries are skipped; they do not name a parent logger.
          if (!logdef.getLoggerName().equals("DefaultLogger"))
            return logdef.getLoggerName();
        }
      }
    }
    return null;
  }


  /**
   * Get logger
   *
   * @param logdef The logger definition (name and level)
   */
  public static Logger getLogger(ObsaRaRequest request, LogDefinition logdef, String loggerId) throws
      LoggerException {
    // Assigns id and level to the logger after it has been created and prepared.
    Logger logger = getLogger(request, logdef.getLoggerName());
    logger.setIdAndLevel(loggerId, logdef.getLevel());
    return logger;
  }


  /**
   * Get logger.
   *
   * @param loggerName The logger name defined in the logger section of the system configuration
   */
  public static Logger getLogger(ObsaRaRequest request, String loggerName) throws LoggerException {

    // No logging
    if (SystemConfig.loggingDisabled())
      return new DummyLogger();

    String className = null;
    LoggerConfig config = null;

    try {

      // The SystemLogger is built from SystemConfig rather than from the logger configuration;
      // without a configured class it writes to the console at level 1.
      if (loggerName.equals("SystemLogger")) {  // System logger
        className = SystemConfig.loggerClassName();
        config = new LoggerConfig();
        config.setLogFile(SystemConfig.logFileName());
        if (className == null)
          return new ConsoleLogger("ObsaRa", 1);
      }
      else {
        // Default logger - looks for the parent logger first!
        if (loggerName.equals("DefaultLogger")) {
          String parentLoggerName = getParentLoggerName(request);
          if (parentLoggerName != null)
            config = getLoggerConfig(parentLoggerName);
        }

        // Get logger configuration
        if (config == null)
          config = getLoggerConfig(loggerName);

        // A missing DefaultLogger configuration falls back to a level 0 console logger; any other
        // missing name is an error.
        if (config == null) {  // No configuration for this logger
          if (loggerName.equals("DefaultLogger"))
            return new ConsoleLogger("",0);
          throw new LoggerException("LOG_CONFIGURATION_MISSING", new String[] {loggerName}, null);
        }
        className = config.getClassName();
      }

      // get logger class
      Logger logger = (Logger) Class.forName(className).newInstance();
      logger.loggerConfig = config;
      logger.request = request;
      logger.prepare();

      return logger;

    }
    catch (ClassNotFoundException cnfe) {
      // The failure is also written to the system logger before the exception is thrown to the
      // caller.
      SystemContext.logger().printex("LoggerException ...", cnfe);
      throw new LoggerException("LOGGER_CLASS_MISSING", new String[] {className}, cnfe);
    }
    catch (Exception ex) {
      SystemContext.logger().printex("LoggerException ...", ex);
      throw new LoggerException(ex);
    }
  }
}
