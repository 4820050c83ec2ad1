package org.obsara.datasrc;

import org.obsara.log.DummyLogger;
import org.obsara.log.LogDefinition;
import org.obsara.log.Logger;
import org.obsara.log.LoggerException;
import org.obsara.log.LoggerManager;
import org.obsara.page.PageDataRequest;
import org.obsara.servlet.ObsaRaRequest;

/**
 * A data service context that is passed to a data service,
 * when the data service class is run to generate an ADOM.
 */
public class DataServiceContext {  
  
  /** ObsaRaRequest that invoked the data service. */
  private ObsaRaRequest request = null;
  
  /** Paging object that contains the information on how to page the data. */
  private Paging paging = null;
  
  /** Configuration of the data source that invoked the data service. */
  private DataSourceConfig dsconfig = null;

  /** PageDataRequest, if within a PMD.  Will be null otherwise. */
  private PageDataRequest pdr = null;
  
  /** Logger for debugging. */
  public Logger logger = new DummyLogger();
  
  /**
   * Gets the logger used by the data service.
   * @return Logger object for debugging.
   */
  public Logger getDebugger() {
    return logger;
  }
    
  /**
   * Sets the ObsaRaRequest.
   * @param request ObsaRaRequest to be set.
   */
  public void setRequest(ObsaRaRequest request) {
    this.request = request;
  }
  
  /**
   * Gets the ObsaRaRequest object.
   * @return ObsaRaRequest that invoked the data service.
   */
  public ObsaRaRequest getRequest() {
    return this.request;
  }
  
  /**
   * Sets the paging object to be used to generate the paged data.
   * @param paging Paging
   */
  protected void setPaging(Paging paging) {
    this.paging = paging;
  }
  
  /**
   * Gets the paging object used to generate the paged data.
   * @return Paging object to generate paging information.
   */
  public Paging getPaging() {
    return this.paging;
  }
  
  /**
   * Sets the data source configuration objet.
   * @param dsconfig DataSourceConfig to be set.
   */
  protected void setDataSourceConfig(DataSourceConfig dsconfig) {
    this.dsconfig = dsconfig;      
  }
  
  /**
   * Gets the DataSourceConfig object.
   * @return DataSourceConfig object of the data source that invoked the data service.
   */
  public DataSourceConfig getDataSourceConfig() {
    return this.dsconfig;
  }

  /**
   * Sets the PageDataRequest.
   * @param pdr PageDataRequest to be set.
   */
  public void setPageDataRequest(PageDataRequest pdr) {
    this.pdr = pdr;
  }
  
  /**
   * Gets the PageDataRequest object.
   * @return PageDataRequest object.
   */
  public PageDataRequest getPageDataRequest() {
    return pdr;
  }
  
  /**
   * Sets up the logger.
   * This is called before the data service is run.
   * @param name Unique name of the logger.
   * @param logdef Log configuration.
   * @param resBundleName name of the resource bundle.
   * @throws LoggerException 
   */    
  protected void setLogger(String name, LogDefinition logdef, String resBundleName) throws LoggerException {  
    // Requires setRequest to have been called first, since the logger is obtained for the request.
    logger = LoggerManager.getLogger(request, logdef.getLoggerName());          
    logger.setIdAndLevel(name, logdef.getLevel());
    // The third argument receives the unit name from ADOMBuilder, so it is used as the logger's
    // resource bundle.
    logger.setResourceBundleName(resBundleName);
    logger.prepare();      
  }
  
}
