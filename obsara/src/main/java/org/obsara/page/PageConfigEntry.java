package org.obsara.page;

/**
 * A named element of a page config: its element name as type (e.g. "dataRequest") and the value
 * of its "name" attribute.
 */
public class PageConfigEntry {

	private String type;
	private String name;

	/**
	 * Both values are kept as given, without any null check.
	 */
	public PageConfigEntry(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
