package org.obsara.action;

import org.obsara.log.DummyLogger;
import org.obsara.log.LogDefinition;
import org.obsara.log.Logger;
import org.obsara.log.LoggerException;
import org.obsara.log.LoggerManager;
import org.obsara.servlet.ObsaRaRequest;

/**
 * The context passed to an action service when it is run.
 */
public class ActionServiceContext {

  /** ObsaRaRequest that invoked the action service. */
  private ObsaRaRequest request = null;

  /** Configuration of the action service. */
  private ActionServiceConfig asconfig = null;

  /** Logger for debugging; never null. */
  public Logger logger = new DummyLogger();

  /**
   * Sets the ObsaRaRequest.
   * @param request ObsaRaRequest to be set.
   */
  protected void setRequest(ObsaRaRequest request) {
    // The setters are protected, so only this package or subclasses fill the context before the
    // service runs.
    this.request = request;
  }

  /**
   * Gets the ObsaRaRequest object.
   * @return ObsaRaRequest that invoked the action service.
   */
  public ObsaRaRequest getRequest() {
    return request;
  }

  /**
   * Sets the action service configuration.
   * @param asconfig ActionServiceConfig to be set.
   */
  protected void setActionServiceConfig(ActionServiceConfig asconfig) {
    this.asconfig = asconfig;
  }

  /**
   * Gets the ActionServiceConfig object.
   * @return Configuration of the action service.
   */
  public ActionServiceConfig getActionServiceConfig() {
    return asconfig;
  }

  /**
   * Sets up the logger. Called after setRequest and before the action service is run.
   * @param name Id of the logger.
   * @param logdef Log configuration.
   * @param resBundleName Name of the resource bundle.
   * @throws LoggerException
   */
  protected void setLogger(String name, LogDefinition logdef, String resBundleName) throws LoggerException {
    // Replaces the DummyLogger. The request must already be set, because LoggerManager receives it
    // here.
    logger = LoggerManager.getLogger(request, logdef.getLoggerName());
    logger.setIdAndLevel(name, logdef.getLevel());
    logger.setResourceBundleName(resBundleName);
    // prepare is called last, once id, level and resource bundle are in place.
    logger.prepare();
  }
}
