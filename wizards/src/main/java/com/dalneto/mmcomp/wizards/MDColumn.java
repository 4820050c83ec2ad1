package com.dalneto.mmcomp.wizards;

/**
 * MDColumn is defined as a Structure which holds the metadata of a column.
 */
class MDColumn {
	/**
	 * scale is text because DECIMAL_DIGITS is read with getString.
	 */
	String		name;
	String		catalog;
	String		schema;
	String		type;
	String		scale;
	int			length;
	int			sqlType;
}
