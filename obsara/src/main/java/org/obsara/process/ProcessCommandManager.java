/*
 * Looks up process commands in the configuration cache by type and name. A unit the cache marks as
 * new is parsed into a ProcessCommand and stored as the unit's data object, which is then
 * returned. Two front methods fix the type to "processCommand" or "ajaxProcessCommand".
 */
package org.obsara.process;

import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigUnit;
import org.obsara.config.ConfigurationException;

public class ProcessCommandManager {

	public static ProcessCommand getProcessCommand(String name) throws ConfigurationException {
		return getProcessCommand("processCommand", name);
	}

	public static ProcessCommand getAjaxProcessCommand(String name) throws ConfigurationException {
		return getProcessCommand("ajaxProcessCommand", name);
	}

	public static ProcessCommand getProcessCommand(String type, String name) throws ConfigurationException {
		ConfigUnit unit=ConfigCache.getUnit(type, name);
		// An unknown command yields null, not an exception.
		if (unit==null) return null;
		if (unit.isNew()) {
		  parse(unit);
		}
		return (ProcessCommand)unit.getDataObject();
    }
    
	/**
	 * The class lock serializes parsing across all units.
	 */
	private static synchronized void parse(ConfigUnit unit) throws ConfigurationException {
	    ProcessCommand command=new ProcessCommand(unit);
	    unit.setDataObject(command);
		
	}

}
