/*
 * Describes a call to a process template and finds that template's ProcessTemplateConfig. When the
 * target name contains script functions, it is resolved per request and looked up each time.
 * Otherwise the config found is kept and fetched again only when it is absent or its config unit
 * no longer holds a data object. Lookup tries the name relative to the page first, then the part
 * of the name after its first '/'. execute is not supported on this class.
 */
package org.obsara.process;

import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.XString;
import org.w3c.dom.Element;

public class ProcessTemplateCallDefinition extends CallDefinition {
  private ProcessTemplateConfig templateConfig = null;
  private boolean targetIsDynamic = false;

  public ProcessTemplateCallDefinition(Element elm, Object parent) throws ConfigurationException {
    super(elm, parent);
    if(elm != null) {
      // Decided once at construction; a definition built with a null element is always treated as
      // static.
      targetIsDynamic = MScriptResolver.hasFunctions(getTargetName());
    }
  }

  public java.util.HashMap getTemplateCallParams() {
    return getParams();
  }

  protected boolean isTargetDynamic() {
    return targetIsDynamic;
  }

  protected void setTemplateConfig(ProcessTemplateConfig config) {
    templateConfig = config;
    // Setting a config also renames the target to that config's name.
    if(config != null) this.setTargetName(config.getName());
  }

  protected ProcessTemplateConfig getTemplateConfig() {
    return templateConfig;
  }

  protected ProcessTemplateConfig getTemplateConfig(ObsaRaRequest request) throws ConfigurationException {
    if(targetIsDynamic) {
// dynamic template name - resolve it and find the template on the fly
      try {
        String _targetName = request.resolve(getTargetName());
        // A name that resolves to blank is rejected. This and any other failure are rewrapped as
        // DYNAMIC_TEMPLATE_NAME_ERROR.
        if(_targetName.trim().length() == 0) {
          throw new ConfigurationException("TEMPLATE_NAME_MISSING", new String[] { getTargetName() }, null); }
        return _getTemplateConfig(_targetName, getPageName());
      }
      catch(Exception ex) { throw new ConfigurationException("DYNAMIC_TEMPLATE_NAME_ERROR", new String[] { getTargetName() }, ex); }
    }
    else {
// fixed template name
      if(templateConfig == null ||
          (templateConfig.getConfigUnit() != null && templateConfig.getConfigUnit().getDataObject() == null)) {
        // The kept config is replaced when its unit has lost its data object, so a reloaded unit
        // is picked up.
        templateConfig = _getTemplateConfig(getTargetName(), getPageName()); }
      return templateConfig;
    }
  }

  private ProcessTemplateConfig _getTemplateConfig(String name, String page) throws ConfigurationException {
    ConfigUnit unit = null;
    // The page-relative key joins page and name directly: page "p/" and name "t" give "p/t". Names
    // starting with '/' skip this step, so "/x/t" is looked up as "x/t".
    if(name.charAt(0) != '/' && page != null) {
// look up the name relative to the page
      unit = ConfigCache.getUnit("processTemplate", page + name);
    }
    if(unit == null) {
// look up the name without the page prefix
      unit = ConfigCache.getUnit("processTemplate", XString.after(name, '/'));
    }
    if(unit == null) {
      throw new ConfigurationException("PROCESS_TEMPLATE_MISSING", new String[] { name }, null);
    }
    ProcessTemplateConfig config = (ProcessTemplateConfig)unit.getDataObject();
    // A unit without a data object gets a new config parsed from it.
    if(config == null) { config = new ProcessTemplateConfig(unit); }
    return config;
  }


  @Override
  public void execute(ObsaRaRequest request, CallInstance ci, ProcessRecord prec) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
