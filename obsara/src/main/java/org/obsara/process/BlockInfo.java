/*
 * Parses one block definition of the form shown below into its name, sequence and field list; a
 * string without any ';' is rejected with PBINFO_INVALID once the name has been read.
 */
package org.obsara.process;

import java.util.ArrayList;

import org.obsara.util.StringParser;

/**
 * represents information from a PBINFO parameter. 
 * format : 
 *	     name;sequence;field0,field1,...,fieldN
 */
class BlockInfo {

	protected String name;
	protected String sequence;
	protected String[] fieldNames = null;
	
	protected BlockInfo(String pbinfoStr) throws ProcessManagingException {
		
		StringParser parser = new StringParser(pbinfoStr, ';');
		this.name = parser.nextItem();
		
		int x = pbinfoStr.indexOf(';');
		if (x == -1)
			throw new ProcessManagingException("PBINFO_INVALID", new String[]{name, pbinfoStr}, null);
		
		this.sequence = parser.nextItem();
	    
	    // The third item is split on commas; for example "orders;3;id,qty" yields the fields id
	    // and qty.
	    StringParser sp = new StringParser(parser.nextItem(), ',');
		ArrayList fieldList = new ArrayList();
	    while (sp.hasMore()) {
	    	String fieldName = sp.nextItem();
	        fieldList.add(fieldName);
	    }
	    fieldNames = new String[fieldList.size()];
	    fieldList.toArray(fieldNames);
	}
}
