/*
 * Parses one template-call element from a page config. Its attributes are kept as
 * ConfigParameters, and the getters taking a request resolve them for that request. The other
 * getters return the configured value without resolving it. Nested param elements become a
 * name-to-text map.
 */
package org.obsara.page;

import java.util.HashMap;

import org.obsara.config.ConditionalListItem;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.log.LogConfigParameter;
import org.obsara.log.LogDefinition;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TemplateCall extends ConditionalListItem {

	private String name;
	private String originPage;
	private ConfigParameter exeOrder;
	private ConfigParameter errorPage;
	private ConfigParameter continuePage;
	private ConfigParameter debugLevel;
	private LogConfigParameter logConfig = null;
	private HashMap params;

	protected TemplateCall(Element elm, String pageName) {
		super(elm);
		originPage = pageName;
		parse(elm);
	}

	private void parse(Element elm) {
		name = elm.getAttribute("name");
		String eo = elm.getAttribute("exeOrder");
		// DOM getAttribute returns "" for a missing attribute. When exeOrder is absent, beforeDS
		// maps "true" to "1" and "false" to "2", and any other value, including "", is kept as is.
		// getExeOrder falls back to '1'.
		if (eo == null || eo.length() == 0) {
			eo = elm.getAttribute("beforeDS");
			if (eo.equals("true")) {
				eo = "1";
			}
			else if (eo.equals("false")) {
				eo = "2";
			}
		}
		exeOrder = new ConfigParameter("exeOrder", eo);
		errorPage = new ConfigParameter("errorPage", elm.getAttribute("errorPage"));
		continuePage = new ConfigParameter("continuePage", elm.getAttribute("continuePage"));
		debugLevel = new ConfigParameter("debugLevel", elm.getAttribute("debugLevel"));
		String loggerName = elm.getAttribute("logger");
		String logLevel = elm.getAttribute("logLevel");
		ConfigParameter _loggerName = loggerName.length() > 0 ? new ConfigParameter("logger", loggerName) : null;
		ConfigParameter _logLevel = logLevel.length() > 0 ? new ConfigParameter("logLevel", logLevel) : null;
		// A log config is built only when logger or logLevel is non-empty. Without one,
		// getLogDefinition uses "DefaultLogger" with the resolved debug level, which defaults to
		// 0.
		if (_loggerName != null || _logLevel != null) {
			logConfig = new LogConfigParameter(_loggerName, _logLevel);
		}
		// getElementsByTagName matches param elements at any depth. With none, params stays null,
		// so getParams can return null. A repeated name keeps the last text.
		NodeList nlist = elm.getElementsByTagName("param");
		if (nlist.getLength() == 0) return;
		params = new HashMap();
		for (int i = 0; i < nlist.getLength(); i++) {
			Element node = (Element) nlist.item(i);
			params.put(node.getAttribute("name"), node.getTextContent());
		}
	}

	public String getName() {
		return name;
	}

	public char getExeOrder(ObsaRaRequest request)
			throws ConfigParameterException {
		return exeOrder.resolve(request).charValue('1');
	}

	public String getErrorPage(ObsaRaRequest request)
			throws ConfigParameterException {
		return errorPage.resolve(request).stringValue(null);
	}

	public String getErrorPage()
			throws ConfigParameterException {
		return errorPage.stringValue(null);
	}

	public String getOriginPage()
			throws ConfigParameterException {
		return originPage;
	}

	public String getContinuePage()
			throws ConfigParameterException {
		return continuePage.stringValue(null);
	}

	public int getDebugLevel(ObsaRaRequest request)
			throws ConfigParameterException {
		return debugLevel.resolve(request).intValue(0);
	}

	public LogDefinition getLogDefinition(ObsaRaRequest request)
			throws ConfigParameterException {
		return logConfig == null ? new LogDefinition("DefaultLogger", getDebugLevel(request)) : logConfig.getLogDefinition(request);
	}

	public HashMap getParams() {
		return params;
	}

}
