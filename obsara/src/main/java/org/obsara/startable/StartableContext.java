package org.obsara.startable;

import org.obsara.log.DummyLogger;
import org.obsara.log.LogDefinition;
import org.obsara.log.Logger;
import org.obsara.log.LoggerException;
import org.obsara.log.LoggerManager;

/**
 * The context passed to a startable when it is started.
 */
public class StartableContext {

  /** Logger of the startable; never null. */
  public Logger logger = new DummyLogger();

  /**
   * Sets up the logger.
   * @param name Id of the logger.
   * @param logdef Log configuration.
   * @param resBundleName Name of the resource bundle.
   * @throws LoggerException
   */
  protected void setLogger(String name, LogDefinition logdef, String resBundleName) throws LoggerException {
    // If getLogger throws, logger keeps its previous value. If a later step throws, the new logger
    // stays in place without prepare.
    logger = LoggerManager.getLogger(null, logdef.getLoggerName());
    logger.setIdAndLevel(name, logdef.getLevel());
    logger.setResourceBundleName(resBundleName);
    logger.prepare();
  }
}
