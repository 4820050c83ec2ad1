/*
 * Parses a configuration unit describing a process command. Each node is matched by name:
 * debugLevel, log, nextPage, errorPage, continuePage, method and precond fill dedicated fields,
 * and processTemplate sets the template name and adds its param elements. Any other node becomes a
 * generic parameter in the inherited params map. The getters turn the stored parameters into
 * values on demand, most of them resolved against a request, and return null or a default when the
 * node was absent.
 */
package org.obsara.process;

import java.util.HashMap;

import org.obsara.config.Config;
import org.obsara.config.ConfigNode;
import org.obsara.config.ConfigNodeList;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;
import org.obsara.evaluator.Expression;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Configuration unit which specifies the process template,
 * the pages, the logging and the parameters of a process command.
 */
public class ProcessCommand extends Config {

	private ConfigParameter nextPage=null;
	private ConfigParameter errorPage=null;
	private ConfigParameter continuePage=null;
	private ConfigParameter debugLevel=null;
	private ConfigParameter templateName=null;
	private ConfigParameter method=null;
	private ConfigParameter precond=null;
	private LogConfigParameter logConfig=null;

	public ProcessCommand(ConfigUnit unit) throws ConfigurationException {
		super(unit,false);
		parse(unit.getConfigNodeList());
	}

	/**
	 * Nodes are handled in order, so a repeated name keeps its last value. A template param and a
	 * plain node of the same name overwrite each other in the same way.
	 */
	private void parse(ConfigNodeList nodelist) throws ConfigParameterException {

		for (int i=0;i<nodelist.size();i++) {
			ConfigNode node=nodelist.get(i);
			String nodeName=node.getName();
			if (nodeName.equals("debugLevel")) {
				debugLevel=new ConfigParameter("debugLevel",node.getValue());
			}
			else if (nodeName.equals("log")) {
				logConfig=new LogConfigParameter(node.getElement());
			}
			else if (nodeName.equals("nextPage")) {
				nextPage=new ConfigParameter("nextPage",node.getValue());
			}
			else if (nodeName.equals("errorPage")) {
				errorPage=new ConfigParameter("errorPage",node.getValue());
			}
			else if (nodeName.equals("continuePage")) {
				continuePage=new ConfigParameter("continuePage",node.getValue());
			}
			else if (nodeName.equals("method")) {
				method=new ConfigParameter("method",node.getValue());
			}
			else if (nodeName.equals("precond")) {
				// A blank precond is dropped, so getPrecond returns null rather than an empty
				// expression.
				String nval=node.getValue().trim();
				if(nval.length()>0) precond=new ConfigParameter("precond",nval);
			}
			else if (nodeName.equals("processTemplate")) {
				parseProcessTemplate((Element)node.getNode());
			}
			else {
				// params is inherited and created lazily, so it stays null when no generic
				// parameter appears.
				if (params == null)
					params = new HashMap();
				params.put(nodeName,
						new ConfigParameter(nodeName, node.getValue()));
			}
		}
	}

	private void parseProcessTemplate(Element elm) {
		templateName=new ConfigParameter("Process Template Name", elm.getAttribute("name"));

		// getElementsByTagName searches all descendants, so nested param elements are collected as
		// well as direct children.
		NodeList nlist=elm.getElementsByTagName("param");
		if (nlist.getLength()>0) {
			if (params == null)
				params = new HashMap(nlist.getLength());
			for (int i=0; i<nlist.getLength();i++) {
			  Element node=(Element)nlist.item(i);
				  // The name comes from the attribute and the value from the element's text
				  // content.
				  String pname=node.getAttribute("name");
				  params.put(pname, new ConfigParameter(pname, node.getTextContent()));
			}
		}
	}

	public String getTemplateName(ObsaRaRequest request) throws ConfigParameterException {
		// Unlike the other getters, a missing template raises an exception instead of returning
		// null.
		if(templateName==null)
			throw new ConfigParameterException("MISSING_CONFIGURATION_PARAMETER",new String[]{"process template name"},null);
		return templateName.resolve(request).stringValue();
	}


	public String getNextPage() throws ConfigParameterException{
		// nextPage is read with stringValue() and no request, while errorPage and continuePage
		// pass a null default.
		return (nextPage==null)? null : nextPage.stringValue();
	}

	public String getErrorPage() throws ConfigParameterException{
		return (errorPage==null)? null: errorPage.stringValue(null);
	}

	public String getContinuePage() throws ConfigParameterException{
		return (continuePage==null)? null: continuePage.stringValue(null);
	}

	public int getDebugLevel(ObsaRaRequest request) throws ConfigParameterException{
		// Without a debugLevel node the level is 0, and intValue is also given 0 as its default.
		return (debugLevel==null)? 0 : debugLevel.resolve(request).intValue(0);
	}

  public String getMethod(ObsaRaRequest request) throws ConfigParameterException{
    return (method==null)? null : method.resolve(request).stringValue(null);
  }

  public Expression getPrecond(ObsaRaRequest request) throws ConfigParameterException {
		return (precond==null)? null: precond.resolve(request).expressionValue();
	}
  
  public LogDefinition getLogDefinition(ObsaRaRequest request) throws ConfigParameterException {
	// Without a log node, a definition named "DefaultLogger" is built at the configured debug
	// level.
	return (logConfig==null)? new LogDefinition("DefaultLogger", getDebugLevel(request)) : logConfig.getLogDefinition(request);
  }

	/**
	 * Returns the map itself, which is null when no generic or template parameter was parsed.
	 */
	public HashMap getParams(){
		return params;
	}

}
