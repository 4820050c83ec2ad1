/*
 * Looks up cached configuration units of kind "mscriptFunction" by name and attaches a parsed
 * MScriptFunctionConfig to each unit the first time it is fetched while the unit reports itself
 * new. It also creates MScriptFunction implementations by reflection from a class name, turning
 * reflection failures into ConfigurationException.
 */
package org.obsara.evaluator;

import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;

public class MScriptFunctionManager {

    private MScriptFunctionManager() {
    }

    /**
     * Returns null when the cache has no unit for the name; otherwise the cast relies on parse
     * having stored an MScriptFunctionConfig as the unit's data object.
     */
    public static MScriptFunctionConfig getMScriptFunctionConfig(String name) throws ConfigurationException {
        ConfigUnit unit = ConfigCache.getUnit("mscriptFunction", name);
        if (unit == null) {
            return null;
        }
        if (unit.isNew()) {
            parse(unit);
        }
        return (MScriptFunctionConfig)unit.getDataObject();
    }

    private static synchronized void parse(ConfigUnit unit) throws ConfigurationException {
        MScriptFunctionConfig msfconfig = new MScriptFunctionConfig(unit);
        unit.setDataObject(msfconfig);
    }

    /**
     * Needs an accessible no-argument constructor; a missing class gets a message key plus the
     * class name, while other reflection failures only wrap the cause.
     */
    protected static MScriptFunction loadFunction(String className) throws ConfigurationException {
        try {
            return (MScriptFunction)Class.forName(className).newInstance();
        } catch (InstantiationException ex) {
            throw new ConfigurationException(ex);
        } catch (IllegalAccessException ex) {
            throw new ConfigurationException(ex);
        } catch (ClassNotFoundException ex) {
            throw new ConfigurationException("UNABLE_TO_LOAD_MSCRIPT_FUNCTION_CLASS", new String[] {className}, ex);
        }
    }
}
