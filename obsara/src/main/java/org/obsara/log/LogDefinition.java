/*
 * Pairs a logger name with a debug level and turns them into a configured Logger.
 */
package org.obsara.log;

import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaRequest;

/**
 * Log Definition
 */
public class LogDefinition {

  private String loggerName = null;
  private int level = 0;

  public LogDefinition(String loggerName, int level) {
    this.loggerName = loggerName;
    this.level = level;
  }

  public String getLoggerName() {
    return loggerName;
  }

  public int getLevel() {
    return level;
  }

  public Logger getLogger(ObsaRaRequest request, String loggerId) throws
      ConfigParameterException, LoggerException {

    // LoggerManager may return a DummyLogger or a ConsoleLogger, and setIdAndLevel then overrides
    // the id and level that either of them was given.
    Logger logger = LoggerManager.getLogger(request, loggerName);
    logger.setIdAndLevel(loggerId, level);
    return logger;
  }


  public String toString() {
    return "log [logger: " + loggerName + ", level:" + level + "]";
  }
}
