package org.obsara.process;

import java.util.HashMap;

import org.obsara.config.ConditionalListItem;
import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.Expression;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.XString;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the base class for all process steps.
 */
public abstract class CallDefinition extends ConditionalListItem {
	
	private Object parent = null;					// parent step definition or process template configuration

	private String targetName;						// target name (XML attribute <@name>)
	private String stepName = null;					// step name  (XML attribute <@stepName>)  
	
	private ConfigParameter blockName;	 			// the name of the process block to use (Xml attribute: <@blockName>)
	private ConfigParameter recordFilter;  			// the record condition ((Xml attribute: <@recordFilter>)
	private ConfigParameter debugLevel;				// the debug level of the step (Xml attribute: <@debugLevel>)
	private ConfigParameter reset = null;			// the reset value of the step (Xml attribute: <@reset>)

	private HashMap params = null;					// table of parameters (in-place parameters)

	private ProcessConfig pconfig = null;			// The configuration data (when the process is a call to another configuration)

	private LogConfigParameter logConfig = null;	// log parameter configuration (attributes: <@logger> and <@logLevel>)
	
	private ConfigUnit configUnitLink = null;		// link to the configuration unit of the called configuration


	/**
	 * With a null element every parameter is created with a null value and targetName stays null.
	 */
	public CallDefinition(Element elm, Object parent) throws ConfigurationException {
		
		super(elm);

		this.parent = parent;

		if (elm != null) 
			parse(elm);
		else
			emptyDefinition();
	}

	
	private void emptyDefinition() {

		blockName = new ConfigParameter("blockName", null);
		recordFilter = new ConfigParameter("recordFilter", null);
		debugLevel = new ConfigParameter("debugLevel", null);
		reset = new ConfigParameter("reset", null);

	}


	private void parse(Element elm) throws ConfigurationException {

		// getAttribute returns an empty string for an absent attribute, so a missing name is
		// caught by the length check.
		targetName = elm.getAttribute("name");
		if (targetName.length() == 0)
			throw new ConfigurationException("TARGET_NAME_MISSING");

		stepName = elm.getAttribute("stepName");
		// An empty stepName is kept as null, so getStepName falls back to the target name.
		if (stepName.length() == 0)
			stepName = null;

		blockName = new ConfigParameter("blockName", elm.getAttribute("blockName"));
		recordFilter = new ConfigParameter("recordFilter", elm.getAttribute("recordFilter"));
		debugLevel = new ConfigParameter("debugLevel", elm.getAttribute("debugLevel"));
		reset = new ConfigParameter("reset", elm.getAttribute("reset"));

		String loggerAttr = elm.getAttribute("logger");
		String logLevelAttr = elm.getAttribute("logLevel");
		ConfigParameter loggerName = loggerAttr.length() > 0 ? new ConfigParameter("logger", loggerAttr) : null;
		ConfigParameter logLevel = logLevelAttr.length() > 0 ? new ConfigParameter("logLevel", logLevelAttr) : null;
		// A LogConfigParameter is built only when logger or logLevel is given; otherwise
		// getLogDefinition uses DefaultLogger with the step's debug level.
		if (loggerName != null || logLevel != null)
			logConfig = new LogConfigParameter(loggerName, logLevel);

		collectInplaceParameters(elm);
	}


	/**
	 * collect the in-place parameters as HashMap of ConfigParameters. The parameter name is the key of the Hash table.
	 *
	 * A child element is taken as a parameter when it is a <param> element or when it has no name attribute:
	 *
	 * 			<r .........>
	 *				 <value>my value</value>
	 *			</r>
	 *
	 * 			<r>
	 *				 <param name="value" value="my-value"/>
	 *			</r>
	 *
	 */
	private void collectInplaceParameters(Element elm) {

		NodeList nlist = elm.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node node = nlist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				// A child is a parameter if it is a <param> element or has no name attribute;
				// named child elements of another type are skipped. A later parameter with the
				// same name replaces an earlier one.
				if (nodeName.equals("param")
						|| ((Element) node).getAttribute("name").length() == 0) {
					if (params == null) {
						params = new HashMap();
					}
					ConfigNode cnode = new ConfigNode(node);
					params.put(cnode.getName(), new ConfigParameter(
							cnode.getName(), cnode.getValue()));
				}
			}
		}
	}
	


	protected void setTargetName(String name) {
		this.targetName = name;
	}


	protected HashMap getParams() {
		return params;
	}

	
	/**
	 * Climbs parent links to the topmost CallDefinition, whose parent must be a
	 * ProcessTemplateConfig, otherwise the cast throws ClassCastException.
	 */
	public String getPageName() {

		Object po = this;

		while (po instanceof CallDefinition && ((CallDefinition) po).parent != null)
			po = ((CallDefinition) po).parent;

		return ((ProcessTemplateConfig)po).pageName;
	}


	/**
	 * Resolves the same way as getPageName and returns the page name.
	 */
	public String getLogger() {
		Object po = this;
		while (po instanceof CallDefinition
				&& ((CallDefinition) po).parent != null)
			po = ((CallDefinition) po).parent;
		return ((ProcessTemplateConfig) po).pageName;
	}


	public String getTargetName() {
		return targetName;
	}

	public String getStepName() {
		return stepName == null ? targetName : stepName;
	}

	public String getPureStepName() {
		return stepName;
	}
	

	/**
	 * Builds the path from the outermost step to this one, using the target name where no step
	 * name is set; for example a template T, parent step A and this step B give "T::A::B".
	 */
	public String getStepCaption() {

		Object o = this;
		String caption = "";
		
		while (o != null && o instanceof CallDefinition) {

			String s = ((CallDefinition)o).stepName;
			if (s == null || s.equals(""))
				s = ((CallDefinition)o).targetName;

			if (caption.length() > 0)
				caption = "::" + caption;

			caption = s + caption;
			o = ((CallDefinition)o).parent;
		}

		if (o != null && o instanceof ProcessTemplateConfig)
			caption = ((ProcessTemplateConfig)o).getName() + "::" + caption;
		
		return caption;
	}
	

	public ProcessConfig getProcessConfig() {
		return pconfig;
	}

	
	public String getBlockName(ObsaRaRequest request) throws ConfigParameterException {
		return blockName.resolve(request).stringValue(null);
	}
	
	
	public Expression getRecordFilter(ObsaRaRequest request) throws ConfigParameterException {
		return recordFilter.resolve(request).expressionValue(null);
	}
	
		
	public int getDebugLevel(ObsaRaRequest request) throws ConfigParameterException {
		// -1 is returned when no debug level is given.
		return debugLevel.resolve(request).intValue(-1);
	}


	public LogDefinition getLogDefinition(ObsaRaRequest request)  throws ConfigParameterException {
		return logConfig == null ? new LogDefinition("DefaultLogger", getDebugLevel(request)) : logConfig.getLogDefinition(request);
	}


	public String getReset(ObsaRaRequest request)  throws ConfigParameterException {
		return reset.resolve(request).stringValue(null);
	}


	private String getParentName() {

		if (parent == null)
			return "";

		if (parent instanceof ProcessTemplateConfig)
			return ((ProcessTemplateConfig)parent).getName();

		return ((CallDefinition)parent).targetName;
	}

	/**
	 * Looks up the process configuration unit of the target.
	 * A target name not starting with '/' is first searched relative to the page name;
	 * otherwise, or when not found, the part of the target name after '/' is used.
	 */
	protected void prepareProcessConfig() throws ConfigurationException {

		ConfigUnit unit = null;
		String page = getPageName();

		// charAt(0) throws on an empty target name, which parse rules out but the empty-definition
		// constructor does not.
		if (targetName.charAt(0) != '/' && page != null) {
			unit = ConfigCache.getUnit("process", page + targetName);
		}

		if (unit == null)
			unit = ConfigCache.getUnit("process", XString.after(targetName, '/'));

		if (unit == null)
			throw new ConfigurationException("PROCESS_CONFIG_MISSING", new String[]{getTargetName()}, null);

		pconfig = new ProcessConfig(unit);

		// Recorded so that configUnitLink refers to the unit this step uses.
		unit.setDataObject("*");
		configUnitLink = unit;
	}


	public abstract void execute(ObsaRaRequest request, CallInstance parent, ProcessRecord prec) throws ProcessException;
	

	public String toString() {

		StringBuffer buf = new StringBuffer();
		buf.append("[ parent: " + getParentName());
		buf.append(", targetName: " + targetName);
		buf.append(", stepName: " + stepName);
		buf.append(", blockName: " + blockName.stringValue(null));
		buf.append(", recordFilter: " + recordFilter.stringValue(null));
		buf.append(", debugLevel: " + debugLevel);
		buf.append(", reset: " + reset);
		buf.append(", params : " + (params == null ? "0" : "" + params.size()) + " params");
		buf.append("]");

		return buf.toString();
	}
}
