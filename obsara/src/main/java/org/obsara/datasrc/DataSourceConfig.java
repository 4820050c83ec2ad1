package org.obsara.datasrc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.obsara.config.Config;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigNodeList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.MScriptException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;
import org.obsara.security.AccessControlConfigParameter;
import org.obsara.security.AccessControlDefinition;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.XString;
import org.w3c.dom.DOMException;

public class DataSourceConfig extends Config {

  /** Name of the DataService class that builds the ADOMs. */
  private String className = null;

  /** 
   * Scope of the ADOM.
   * Valid values are 'r' (request), 's' (session) and 'a' (application).
   */
  private char scope = 'r';

  /**
   * Timeout before the ADOM need to be refreshed.
   */
  private ConfigParameter refreshTimeout;

  /** Name of the resource bundle entry. */
  private ConfigParameter resbundle = null;

  /** Unit name, used as the resource bundle name of the data service logger. */
  private ConfigParameter unitname = null;

  /** Access control parameter. */
  private AccessControlConfigParameter accessControl = null;

  /** Precondition that need to be satisfied before the ADOM is to be built. */
  private ConfigParameter precond = null;

  /** Number of items per page. */
  private ConfigParameter itemsPerPage = null;

  /** Number of pages per block. */
  private ConfigParameter pagesPerBlock = null;

  /**
   * Lower-cased define names parsed once at load time. They stay null when the definition contains
   * functions or is empty, and definesStr is then resolved on each call.
   */
  private String[] defines = null;
  private String definesStr = null;

  /** Debug level. By default, debug is turned off. */
  private ConfigParameter debug = null;

  /** Logging configuration. */
  private LogConfigParameter logConfig = null;

  /** Whether the data is language sensitive. */
  private boolean languageSensitive = false;

  public boolean isLanguageSensitive() {
    return languageSensitive;
  }

  /**
   * Evaluates the "refreshTimeOut" parameter to get the refresh timeout.
   * If "refreshTimeOut" is not specified, returns 0.
   */
  public int getRefreshTimeout(ObsaRaRequest request) throws ConfigParameterException {
    return (refreshTimeout == null) ? 0 : refreshTimeout.resolve(request).intValue(0);
  }

  /**
   * Evaluates the "resbundle" parameter to get the resource bundle name.
   * If "resbundle" is not specified, returns null.
   */
  public String getResBundleName(ObsaRaRequest request) throws ConfigParameterException {
    return (resbundle == null) ? null : resbundle.resolve(request).stringValue(null);
  }

  /**
   * Evaluates the "unitname" parameter to get the unit name.
   * If "unitname" is not specified, returns null.
   */
  public String getUnitName(ObsaRaRequest request) throws ConfigParameterException {
    return (unitname == null) ? null : unitname.resolve(request).stringValue(null);
  }

  /**
   * Evaluates the "accessControl" parameter to get the access control definition.
   * If "accessControl" is not specified, returns null.
   */
  public AccessControlDefinition getAccessControlDefinition(ObsaRaRequest request) throws ConfigParameterException {
    return (accessControl == null) ? null : accessControl.getAccessControlDefinition(request);
  }

  /**
   * Evaluates the "precond" parameter to get the precondition expression.
   * If "precond" is not specified, returns null.
   */
  public String getPrecond(ObsaRaRequest request) throws ConfigParameterException {
    return (precond == null) ? null : precond.resolve(request).stringValue(null);
  }

  /**
   * Evaluates the "itemsPerPage" parameter to get the ammount of items per page.
   * If "itemsPerPage" is not specified, returns 0.
   */
  public int getItemsPerPage(ObsaRaRequest request) throws ConfigParameterException {
    return (itemsPerPage == null) ? 0 : itemsPerPage.resolve(request).intValue(0);
  }

  /**
   * Evaluates the "pagesPerBlock" parameter to get the ammount of pages per block.
   * If "pagesPerBlock" is not specified, returns 0.
   */
  public int getPagesPerBlock(ObsaRaRequest request) throws ConfigParameterException {
    return (pagesPerBlock == null) ? 0 : pagesPerBlock.resolve(request).intValue(0);
  }

  /**
   * Evaluates the "debug" parameter to get the debug level.
   * If "debug" is not specified, returns 0.
   */
  public int getDebugLevel(ObsaRaRequest request) throws ConfigParameterException {
    return (debug == null) ? 0 : debug.resolve(request).intValue(0);
  }

  /**
   * Test if a define is defined in the defines list.
   * If it is not specified within the list, the method returns false.
   */
  public boolean hasDefine(ObsaRaRequest request, String define) throws ConfigParameterException {

    String[] defs = null;
    if (defines != null) {
      defs = defines;
    } else {
      if (definesStr == null) {
        return false;
      }
      try {
        defs = parseDefines(request.resolve(definesStr));
      } catch (MScriptException ex) {
        throw new ConfigParameterException(ex);
      }
    }

    // The comparison ignores case because both the stored defines and the queried name are
    // lower-cased.
    String defineLC = define.toLowerCase();
    for (int i = 0; i < defs.length; i++) {
      String s = defs[i];
      if (s.equals(defineLC)) {
        return true;
      }
    }

    return false;
  }

  public DataSourceConfig(ConfigUnit unit) throws ConfigurationException {
    super(unit, false);
    parse(unit.getConfigNodeList());
  }

  protected String getNodeValue(ConfigNode node) throws DOMException {
    String s = node.getValue();
    if (s.indexOf("@vof(LANG)") > -1) {
      languageSensitive = true;
    }
    return s;
  }

  private void parse(ConfigNodeList nodelist) throws ConfigurationException {

    for (int i = 0; i < nodelist.size(); i++) {
      ConfigNode node = nodelist.get(i);
      String name = node.getName();
      if (name.equals("scope")) {
        scope = parseScope(node.getValue());
      } else if (name.equals("accessControl")) {
        accessControl = new AccessControlConfigParameter(node.getElement());
      } else if (name.equals("unitname")) {
        unitname = new ConfigParameter("unitname", getNodeValue(node));
      } else if (name.equals("resbundle")) {
        resbundle = new ConfigParameter("resbundle", getNodeValue(node));
      } else if (name.equals("refreshTimeOut")) {
        // These parameters are read with node.getValue, so a LANG reference in them does not mark
        // the data source language sensitive.
        refreshTimeout = new ConfigParameter("refreshTimeOut", node.getValue());
      } else if (name.equals("precond")) {
        precond = new ConfigParameter("precond", node.getValue());
      } else if (name.equals("itemsPerPage")) {
        itemsPerPage = new ConfigParameter("itemsPerPage", node.getValue());
      } else if (name.equals("pagesPerBlock")) {
        pagesPerBlock = new ConfigParameter("pagesPerBlock", node.getValue());
      } else if (name.equals("debug")) {
        debug = new ConfigParameter("debug", node.getValue());
      } else if (name.equals("log")) {
        logConfig = new LogConfigParameter(node.getElement());
      } else if (name.equals("defines")) {
        // Defines without functions are parsed once here; others are resolved on each use.
        definesStr = node.getValue();
        if (definesStr.length() > 0 && !MScriptResolver.hasFunctions(definesStr)) {
          defines = parseDefines(definesStr);
        }
      } else if (name.equals("class")) {
        className = node.getValue();
      } else {
        // Unrecognised node names become generic parameters, e.g. the processTemplate value read
        // by DataSourceTemplate.
        if (params == null) {
         params = new HashMap();
        }
        params.put(name, new ConfigParameter(name, getNodeValue(node)));
      }
    }

    // A data source without a class element fails to load.
    if (className == null) {
      throw new ConfigurationException("DATA_SERVICE_CLASS_NAME_MISSING", new String[]{getName()}, null);
    }
  }

  private String[] parseDefines(String s) {

    if (s == null) {
      return null;
    }

    String[] result = XString.split(s, ' ', true);
    for (int i = 0; i < result.length; i++) {
      // Lower-cased here to match the lower-casing in hasDefine.
      result[i] = result[i].toLowerCase();
    }
    return result;
  }

  /**
   * The match is case sensitive; anything other than the three exact names is rejected.
   */
  private char parseScope(String s) throws ConfigParameterException {
    if (s.equals("Request")) {
      return 'r';
    }

    if (s.equals("Session")) {
      return 's';
    }

    if (s.equals("Application")) {
      return 'a';
    }

    throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[] {"scope", s}, null);
  }

  public char getScope() {
    return scope;
  }

  public LogDefinition getLogDefinition(ObsaRaRequest request) throws ConfigParameterException {
    // Without a log element, the DefaultLogger is used at the configured debug level.
    return logConfig == null
      ? new LogDefinition("DefaultLogger", getDebugLevel(request))
      : logConfig.getLogDefinition(request);
  }

  public String getClassName() {
    return className;
  }

  /**
   * Overrides configuration parameters defined here with ones specified in the ovrParams.
   */
  public void overrideParams(HashMap ovrParams) {
    // Later entries replace earlier ones with the same key; existing parameters not named in
    // ovrParams are kept.
    if (params == null) {
      params = new HashMap();
    }
    Iterator itr = ovrParams.entrySet().iterator();
    while (itr.hasNext()) {
      Map.Entry me = (Map.Entry) itr.next();
      params.put(me.getKey(), me.getValue());
    }
  }
}
