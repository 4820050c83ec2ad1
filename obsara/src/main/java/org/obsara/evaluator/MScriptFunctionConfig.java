/*
 * Reads a script function's configuration unit: the nodes unitname, debug, log and class fill
 * dedicated fields, and any other node is kept as a named ConfigParameter in the inherited params
 * map. Request-dependent values are resolved only when the getters are called.
 */
package org.obsara.evaluator;

import java.util.HashMap;

import org.obsara.config.Config;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigNodeList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;
import org.obsara.servlet.ObsaRaRequest;

public class MScriptFunctionConfig extends Config {
 private String className = null;
 public ConfigParameter unitname = null;
 protected ConfigParameter debug = null;
 protected LogConfigParameter logConfig = null;

 public MScriptFunctionConfig(ConfigUnit unit) throws ConfigurationException {
  super(unit, false);
  parse(unit.getConfigNodeList());
 }

 /**
  * Later nodes with the same name replace earlier ones; params is created only when an extra node
  * appears.
  */
 private void parse(ConfigNodeList nodelist) throws ConfigParameterException {
  for (int i = 0; i < nodelist.size(); i++) {
   ConfigNode node = nodelist.get(i);
   String name = node.getName();
   if (name.equals("unitname")) {
    unitname = new ConfigParameter("unitname", node.getValue());
   } 
   else if (name.equals("debug")) {
    debug = new ConfigParameter("debug", node.getValue());
   } 
   else if (name.equals("log")) {
    logConfig = new LogConfigParameter(node.getElement());
   } 
   else if (name.equals("class")) {
    className = node.getValue();
   } 
   else {
    if (params == null) {
     params = new HashMap();
    }
    params.put(name, new ConfigParameter(name, node.getValue()));
   } 
  } 
 } 

 public String getUnitName(ObsaRaRequest request) throws ConfigParameterException {
  return (unitname == null ? null : unitname.resolve(request).stringValue(null));
 } 

 /**
  * Returns 0 when no debug node was configured; 0 is also the fallback passed to intValue.
  */
 public int getDebug(ObsaRaRequest request) throws ConfigParameterException {
  return (debug == null ? 0 : debug.resolve(request).intValue(0));
 } 

 public LogDefinition getLogDefinition(ObsaRaRequest request) throws ConfigParameterException {
  // Without a log node, a LogDefinition named 'DefaultLogger' at the debug level is built on each
  // call.
  return (logConfig == null ? new LogDefinition("DefaultLogger", getDebug(request)) : logConfig.getLogDefinition(request));
 } 

 /**
  * Null when no class node exists; customFunc then loads the function name itself for an
  * exact-name config.
  */
 public String getClassName() {
  return className;
 } 

 /**
  * Holds only the extra nodes gathered by parse, not unitname, debug, log or class.
  */
 public ConfigParameter getParameter(String name) throws ConfigParameterException {
  return(ConfigParameter)params.get(name);
 } 
}
