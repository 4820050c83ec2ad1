/*
 * Configuration of a process. parse keeps the unitname and class nodes as plain strings and turns
 * every other node into a ConfigParameter built from its DOM element, stored in the inherited
 * params map. addParameter adds entries to that same map. InvokeDataSourceProcess reads these
 * parameters in its prepare step.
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
import org.w3c.dom.Element;

/**
 * Configuration unit of <code>Process-es</code>.
 */
public class ProcessConfig extends Config {

    private String className = null;
    protected String unitname = null;

    public ProcessConfig(ConfigUnit unit) throws ConfigurationException {
        super(unit, false);
        parse(unit.getConfigNodeList());
    }

    protected void parse(ConfigNodeList nodelist) throws ConfigParameterException {
        for (int i = 0; i < nodelist.size(); i++) {
            ConfigNode node = nodelist.get(i);
            String name = node.getName();
            if (name.equals("unitname")) {
                // Process.createMessage falls back to this unit name when an exception carries no
                // resource bundle name.
                unitname = node.getValue();
            } else if (name.equals("class")) {
                className = node.getValue();
            } else {
                if (params == null) {
                    params = new HashMap();
                }
                // Configured nodes keep their whole DOM element, while addParameter builds a
                // parameter from a plain name and value.
                params.put(name,
                        new ConfigParameter((Element) node.getNode()));
            }
        }
    }

    /**
     * Adds a parameter, replacing any existing one with the same name.
     */
    public void addParameter(String name, String value) {
        if (params == null) {
            params = new HashMap();
        }
        params.put(name, new ConfigParameter(name, value));
    }

    public String getUnitName() {
        return unitname;
    }

    public String getClassName() {
        return className;
    }
}
