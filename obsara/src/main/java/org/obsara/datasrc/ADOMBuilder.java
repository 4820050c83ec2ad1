package org.obsara.datasrc;

import java.util.HashMap;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMException;
import org.obsara.adom.ADOMManager;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.log.DummyLogger;
import org.obsara.log.Logger;
import org.obsara.page.PageDataRequest;
import org.obsara.security.AccessControlDefinition;
import org.obsara.security.SecurityContext;
import org.obsara.security.SecurityContextException;
import org.obsara.security.User;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.servlet.SystemContext;
import org.obsara.util.XString;

/**
 * An ADOM Builder constructs an ADOM by referring configuration and
 * fetching data if needed.
 */
public class ADOMBuilder {
  
  /** The ObsaRaRequest where the ADOM builder is working in. */
  private ObsaRaRequest request = null;
  /** The dsconfig of the ADOM. */
  private DataSourceConfig dsconfig = null;
  
  /** Name of the ADOM. */
  private String adomName = null;
  
  /** Scope of the ADOM. */
  private char scope = ' ';
  
  /** The logger that the ADOM's data service is logging to. */
  private Logger logger = null;  
  
  /** Set to true if the ADOM should be stored into its scope. */
  private boolean saveADOM = false;

  /** PageDataRequest, if the ADOM being built is part of a PMD */
  private PageDataRequest pdr = null;
  
  /** Call parameters when building a PMD ADOM. */
  private HashMap callParams = null;
  
  /**
   * Paging state for the ADOM; when left null, build() creates one from the data source
   * configuration.
   */
  private Paging paging = null;
  
  /**
   * Prefix of the attribute key under which an ADOM is stored in its scope, e.g. "ADOM_orders" for
   * adomName "orders".
   */
  private static final String ADOM_PREFIX = "ADOM_";
  
  /**
   * A null logger is replaced by a DummyLogger so later logging calls never need a null check.
   */
  private void setLogger(Logger logger) {
    if (logger == null) {
      this.logger = new DummyLogger();
    } else {
      this.logger = logger;      
    }
  }
  
  /**
   * With a null dsconfig the ADOM name stays null until setAdomName is called, and build() only
   * looks up an existing ADOM.
   */
  public ADOMBuilder(ObsaRaRequest request, DataSourceConfig dsconfig, Logger logger) {
    this.request = request;    
    this.dsconfig = dsconfig;
    if (dsconfig != null) {
      this.adomName = dsconfig.getName();
    }
    setLogger(logger);
  }
    
  /**
   * Instantiates an ADOM builder with name of data source and logger specified.
   * @param request ObsaRaRequest
   * @param dsname name of the data source
   * @param logger logger used by the caller (page, data source, etc)
   * @throws Exception 
   */  
  public ADOMBuilder(ObsaRaRequest request, String dsname, Logger logger) throws Exception {
    // The data source is looked up in the request's configuration scope first; dsconfig may end up
    // null if none is configured.
    this.request = request;
    adomName = dsname;
    dsconfig = DataSourceManager.getDataSourceConfig(request, dsname);    
    setLogger(logger);
  }
  
  /**
   * Sets the ADOM name.  If the ADOM name is explicity set then the ADOM
   * will be saved.
   * @param adomName name of the ADOM
   */ 
  public void setAdomName(String adomName) {
    this.adomName = adomName;
    this.saveADOM = true;
  }
  
  public void setPaging(Paging paging) {
    this.paging = paging;
  }
  
  /**
   * Persists the ADOM in the scope.
   */ 
  public void saveAdom() {
    saveADOM = true;
  }
  
  /**
   * Sets the scope of the ADOM. Overrides the scope specified in DataSourceConfig.
   * @param scope
   */
  public void setScope(char scope) {
    this.scope = scope;
  }

  /**
   * Sets the call parameters of the ADOM.  This is used for PMD calls. 
   */
  public void setCallParameters(HashMap callParams) {
    this.callParams = callParams;
  }

  /**
   * Sets the PageDataRequest associated with the ADOM.  This is needed in PMD.
   */
  public void setPageDataRequest(PageDataRequest pdr) {
    this.pdr = pdr;
  }
  
  /**
   * Get current ADOM if it exists.
   */
  private ADOM getCurrentADOM() {
    // An explicit scope searches only that scope. Any other value, including the unset ' ',
    // searches request, then session, then application, and the first hit wins.
    ADOM adom = null;    
    switch (scope) {      
      case 'a':
        adom = request.getApplicationADOM(adomName);
        break;
      case 'r':
        adom = request.getRequestADOM(adomName);
        break;      
      case 's':
        adom = request.getSessionADOM(adomName);
        break;      
      default:
        if (adom == null) {          
          adom = request.getRequestADOM(adomName);
        }
        if (adom == null) {          
          adom = request.getSessionADOM(adomName);
        }        
        if (adom == null) {          
          adom = request.getApplicationADOM(adomName);
        }                
    }
    return adom;
  }
  
  /**
   * Builds the ADOM if needed by checking if it exists, is stale, or scheduled to be refreshed.
   * This will run the associated data service to build the ADOM.
   * @throws ADOMException
   */      
  public ADOM build() throws ADOMException {
    return build(false);
  }
  
  /**
   * Builds the ADOM if needed by checking if it exists, is stale, or scheduled to be refreshed.
   * This will run the associated data service to build the ADOM.
   * @param force Forces the rebuilding of the ADOM even when the data and paging are not stale.
   * @throws ADOMException
   */
  public ADOM build(boolean force) throws ADOMException {
    try {
      
      // Create paging
      if (paging == null && dsconfig != null) {
        // Paging is only created when there is a configuration, so later paging use depends on
        // dsconfig being non-null.
        paging = new Paging(request, adomName, dsconfig, pdr);  
      }      
  
      // Determine scope
      if (scope == ' ') {
        // A scope set through setScope takes precedence; only the unset ' ' falls back to the
        // configured scope.
        scope = (dsconfig == null) ? ' ' : dsconfig.getScope();
      }      
  
      // Get refresh timeout
      int refreshTimeout = (dsconfig == null) ? 0 : dsconfig.getRefreshTimeout(request);
  
      // Check if an ADOM already exists
      ADOM currentADOM = getCurrentADOM();
  
      if (logger.LEVEL1) {
        logger.print("ADOM : " + currentADOM);
      }
          
      // Determine if the ADOM is stale
      boolean stale = (currentADOM != null) && (dsconfig != null) && currentADOM.isStale(refreshTimeout);
      
      if (logger.LEVEL1) {
        logger.print("Is ADOM stale?" + stale);
      }
      
      // Determine if paging needs refresh
      boolean needsRefresh = (dsconfig == null) ? false : paging.getNeedsRefresh();
      
      if (logger.LEVEL1) {
        logger.print("Needs Refresh? " + needsRefresh);
      }

      // Determines if the ADOM has items per page
      boolean hasItemPerPage =false;        
      // Paged ADOMs are always rebuilt, because the same name must hold a different page on each
      // request.
      hasItemPerPage = (dsconfig != null && dsconfig.getItemsPerPage(request) > 0) || 
        (pdr != null && pdr.getItemsPerPage(request) > 0);
      
      // The ADOM exists, is not stale, is not requested to be refreshed and is not paged
      if (!force && currentADOM != null && !stale && !needsRefresh && !hasItemPerPage) {
        return currentADOM;
      }
                
      if (logger.LEVEL1) {
        logger.print("ADOM needs to be (re)built.");
      }
      
      ADOM adom = null;
      // Test preconditions.
      String precond = (dsconfig == null) ? null : dsconfig.getPrecond(request);
      if (precond != null && precond.length() > 0) {
        if (logger.LEVEL1) {
          logger.print("Testing precondition '" + precond + "'");
        }
        MMSymbolResolver mmsr = request.getSymbolResolver();
        Expression expr = new Expression(precond, mmsr);
        try {
          if (!expr.evalBool()){
            if (logger.LEVEL1) {
              logger.print("Precondition not satisfied...");
            }
            // A failed precondition yields null rather than an ADOM, so callers must handle a null
            // result.
            return null;
          }
        }
        catch (Exception e) {
          throw new ADOMException(e);
        }
      }      
    
      // Check AccessControl
      if (!force) {
        // A forced build skips the access check altogether.
        AccessControlDefinition acd = (dsconfig == null) ? null : dsconfig.getAccessControlDefinition(request);
        if ((acd != null) && (acd.getCheckPoint() != null)) {
          try {
            SecurityContext sctx = org.obsara.security.SecurityManager.getSecurityContext(request, acd.getSecurityDomain());
            User currentUser;
            if ((currentUser = sctx.getCurrentUser()) == null || 
               (!sctx.hasAuthority(currentUser, acd.getCheckPoint()))) {              
              String msg = "Can't pass through the checkpoint: " + acd.getCheckPoint() + " or user is not logged in!";
              if (logger.LEVEL1) {
                logger.print("Build ADOM: " + msg);
              }              
              // Denied access does not throw. It returns a fresh ADOM carrying an "exception"
              // node, and no data service is run.
              adom = new ADOM();          
              adom.setNodeValue("exception", msg); 
              return adom;
            }
          } catch (SecurityContextException sce) {
            // A missing security component is a configuration error and propagates. Any other
            // security failure counts as not passing the checkpoint.
            if ("NO_SECURITY_COMPONENT_AVAILABLE".equals(sce.getMessage())) {
              throw new ADOMException(sce);
            }          
            // Otherwise, the checkpoint is not passed.
            String msg = "Can't pass through the checkpoint: " + acd.getCheckPoint();
            if (logger.LEVEL1) {
              logger.print("Build ADOM: " + msg + " (" + sce.getMessage() + ")");
            }
            adom = new ADOM();
            adom.setNodeValue("exception", msg);
            return adom;
          }
        }              
      }
                    
      // A session scoped ADOM that already exists is reused.
      if (scope == 's') {
        // Session ADOMs are filled in place so the stored instance keeps its identity. Every other
        // scope starts from an empty ADOM.
        if (currentADOM == null) {
          currentADOM = new ADOM(); 
        }
      }
      else {
        currentADOM = new ADOM();          
      }
      
      // Build ADOM 
      adom = buildADOM(currentADOM);
  
      if ((adom != null) && (dsconfig != null)) {          
        adom.setResBundleName(dsconfig.getResBundleName(request));          
      }
  
      return adom;        
    }
    catch (ConfigurationException e) {
      throw new ADOMException(e);
    }    
  }
  
  /**
   * Builds the ADOM by running the data service of the data source, if one is configured.
   * @param currentADOM   ADOM to be built.
   * @return              The built ADOM.  
   */  
  private ADOM buildADOM(ADOM currentADOM) throws ADOMException {
    // The result stays null when no data service class is configured.
    ADOM adom = null;
    String className = (dsconfig == null) ? null : dsconfig.getClassName();

    // Set ADOM name
    currentADOM.setName(adomName);
        
    if (className != null) {
      // There is a class that can regenerate the ADOM.
      // Run a DataService to regenerate the ADOM.
      if (logger.LEVEL1) {
        logger.print("There is a class that can regenerate the ADOM.");
      }
                    
      try {
        // Create data service context
        DataServiceContext dsc = new DataServiceContext();
        dsc.setRequest(request);
        dsc.setDataSourceConfig(dsconfig);
        if (pdr != null) {
          dsc.setPageDataRequest(pdr);
        }
        dsc.setPaging(paging);

        // Create the debug logger of the data service
        dsc.setLogger(dsconfig.getName(), dsconfig.getLogDefinition(request), dsconfig.getUnitName(request));
          
        try {
          // Set call parameters
          if (callParams != null) {
            // Call parameters are pushed only for the duration of the data service, and the
            // finally block pops them even when the service throws.
            request.getSymbolResolver().pushTCall(callParams);
          }
  
          // Run data service.
          DataSourceManager.runDataService(className, currentADOM, dsc);
        } finally {
          // Remove call parameters
          if (callParams != null) {
            request.getSymbolResolver().popTCall();
          }
        }
      
        // Flush debug log
        if (dsc.logger != null) {
          // The debug log is flushed only after a successful run; a failing service skips this
          // step.
          dsc.logger.finalize();
        }
                
        // Add paging information if defined.
        if (paging.getItemsPerPage() > 0) {
          paging.addPagingInfo(currentADOM);          
        }
        
      } catch (Exception ex) {
        // Every failure, including paging errors, is wrapped as DATA_SERVICE_ERROR. A redirect
        // page from a DataServiceException is carried over to the wrapper.
        ADOMException ae = new ADOMException("DATA_SERVICE_ERROR", new String[] { dsconfig.getName() }, ex);                   
        if (ex instanceof DataServiceException) {
          DataServiceException dse = (DataServiceException) ex;
          ae.setRedirectPage(dse.getRedirectedPage());
        }
        throw ae;
      }
      
      // The data service asks for the ADOM to be fetched again from its scope.
      if (XString.safe(currentADOM.getValue()).equals("*fetch.again")) {
        return getCurrentADOM();
      }
      else {
        adom = currentADOM;
        saveADOM(adom);            
      }                
    }      
    
    return adom;
  }
  
  /**
   * Saves the adom into application, request or session based on the scope.
   * @param adom  The adom to be saved.
   */  
  private void saveADOM(ADOM adom) {

    // Saving happens only after setAdomName or saveAdom; otherwise the built ADOM lives only in
    // the return value.
    if (!saveADOM) {
      return;
    }
    
    // Save the ADOM...
    switch (this.scope) {
      case 'a':
        SystemContext.servletContext().setAttribute(ADOM_PREFIX + adomName, adom);
        break;
      case 'r':
        request.setAttribute(ADOM_PREFIX + adomName, adom);
        break;
      case 's':
        request.getMMSession().setAttribute(ADOM_PREFIX + adomName, adom);
        break;
      // An unset scope stores nothing.
      default:
        break;
    }    
  }

  /**
   * Refreshes an application ADOM if it is stale.  This method cannot be used for
   * request scoped ADOM.
   * @param adomName
   */
  public static void refreshApplicationADOM(String adomName, String language) 
     throws ConfigurationException, ServiceException {
               
    DataSourceConfig dsconfig = DataSourceManager.getDataSourceConfig(adomName);
    if (dsconfig == null) {
      return;
    }
    
    if (dsconfig.isLanguageSensitive()) {
      // Language-sensitive ADOMs are stored per language, e.g. "menu" with "en" is stored as
      // "ADOM_menu_en".
      adomName = adomName + "_" + language;                                  
    }
    
    ADOM currentADOM = ADOMManager.getApplicationADOM(SystemContext.servletContext(), adomName);
    
    // Determine if the ADOM is stale
    boolean stale = (currentADOM != null) && currentADOM.isStale(dsconfig.getRefreshTimeout(null));
    
    if (stale) {
      // Create data service context
      DataServiceContext dsc = new DataServiceContext();
      // A DummyRequest stands in because this runs outside any request, and the refresh timeout is
      // resolved with a null request.
      dsc.setRequest(new DummyRequest());
      dsc.setDataSourceConfig(dsconfig);
      
      ADOM adom = (currentADOM == null) ? new ADOM() : currentADOM;
      
      // Build ADOM
      DataSourceManager.runDataService(dsconfig.getClassName(), adom, dsc);
         
      // Save the ADOM...
      SystemContext.servletContext().setAttribute(ADOM_PREFIX + adomName, adom);
    }    
  }
}
