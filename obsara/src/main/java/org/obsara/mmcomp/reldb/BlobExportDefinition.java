/*
 * Parses the _EXPORT_BLOB_DATA(...) clause in an SQL string into an export directory and column
 * lists, keeping the database URL alongside. The constructor expects the marker to be present,
 * which hasBlobExportDefinition tests; isDefinedAsBlob then matches column names against the
 * parsed blob columns.
 */
package org.obsara.mmcomp.reldb;

import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class BlobExportDefinition  {
    protected String exportDir;
    protected String dburl;
    protected String[] keyCols;
    protected String[] blobCols;
    protected String[] exts;
    protected String[] lmCols;

    private final static String EXPORT_BLOB_DATA = "_EXPORT_BLOB_DATA(";

    public BlobExportDefinition(String sql, String dburl) {
    	this.dburl = dburl;
		int start = sql.indexOf(EXPORT_BLOB_DATA);
		start += EXPORT_BLOB_DATA.length();
		int end = StringParser.locateChar(sql, start, ')');
		String parms = sql.substring(start, end);
		// Items are semicolon-separated, in order: directory, key columns, blob columns, lmCols;
		// each list is comma-separated.
		StringParser parser = new StringParser(parms, ';');
		parser.trimmed();
		exportDir = parser.nextItem();
		keyCols = XString.split( parser.nextItem(), ',', true);
		blobCols = XString.split( parser.nextItem(), ',', true);
		lmCols = XString.split( parser.nextItem(), ',', true);

		exts = new String[blobCols.length];
		for(int i=0; i<blobCols.length; i++) {
			// An entry such as photo:png yields column photo and extension png; without a colon,
			// jpg is used.
			exts[i] = XString.after(blobCols[i],':',"jpg");
			blobCols[i] = XString.before(blobCols[i],':');
		}
	        
    }

	public static boolean hasBlobExportDefinition(String sql) {
		return sql.indexOf(EXPORT_BLOB_DATA) > -1;
	}

	public boolean isDefinedAsBlob(String colName) {
		for(int i=0; i<blobCols.length; i++) 
			if(blobCols[i].equals(colName)) return true;
		return false;
	}
}
