/*
 * A mutable record for one page-table row: id, page name, command and direct-access flag. Command
 * defaults to "" and the flag to true when a row leaves them empty.
 */
package org.obsara.page;

public class PageTableEntry {

	private String id;
	private String pageName;
	private String cmd = "";
	private boolean directAccess = true;

	PageTableEntry() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setPageName(String name) {
		this.pageName = name;
	}

	public String getPageName() {
		return pageName;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getCmd() {
		return cmd;
	}

	public void setDirectAccess(boolean value) {
		this.directAccess = value;
	}

	public boolean getDirectAccess() {
		return directAccess;
	}
}
