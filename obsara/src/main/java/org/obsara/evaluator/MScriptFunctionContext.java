/*
 * Carries the per-call state handed to a script function: the request, which also yields the
 * symbol resolver, the function's configuration, and a logger that stays null unless setLogger
 * prepares one.
 */
package org.obsara.evaluator;

import org.obsara.log.LogDefinition;
import org.obsara.log.Logger;
import org.obsara.log.LoggerException;
import org.obsara.log.LoggerManager;
import org.obsara.servlet.ObsaRaRequest;

public class MScriptFunctionContext {
 private ObsaRaRequest request = null;
 private MScriptFunctionConfig msfconfig = null;
 public Logger logger = null;

 public MScriptFunctionContext() {
 }
 
 /**
  * Debugger and logger are the same object.
  */
 public Logger getDebugger() {
  return logger;
 }

 public Logger getLogger() {
  return logger;
 }
 
 public void setRequest(ObsaRaRequest request) {
  this.request = request;
 }

 public ObsaRaRequest getRequest() {
  return request;
 }

 public MMSymbolResolver getSymbolResolver() {
  return request.getSymbolResolver();
 }

 public void setMScriptFunctionConfig(MScriptFunctionConfig msfconfig) {
  this.msfconfig = msfconfig;
 }

 public MScriptFunctionConfig getMScriptFunctionConfig() {
  return msfconfig;
 }

 protected void setLogger(String name, LogDefinition logdef, String resBundleName, int level) throws LoggerException {
  logger = LoggerManager.getLogger(request, logdef.getLoggerName());
  // A level of 0 means the log definition's own level is used; the logger is then named, given the
  // resource bundle and prepared.
  if (level == 0) {
   level = logdef.getLevel();
  }
  logger.setIdAndLevel(name, level);
  logger.setResourceBundleName(resBundleName);
  logger.prepare();
 }
}
