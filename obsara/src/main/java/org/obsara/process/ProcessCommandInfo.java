package org.obsara.process;

/**
 * Describes a process command of a form.
 */
public class ProcessCommandInfo {

	public String key;
	public String formName;
	public String commandName;
	public String type;

}
