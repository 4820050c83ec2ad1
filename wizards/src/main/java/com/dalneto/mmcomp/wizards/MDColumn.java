package com.dalneto.mmcomp.wizards;

/**
 * MDColumn is defined as a Structure which holds the metadata of a column.
 */
class MDColumn {
	String		name;
	String		title;
	String		alias;
	String		type;
	String		format;
	int			length;
	int			precision;
}
