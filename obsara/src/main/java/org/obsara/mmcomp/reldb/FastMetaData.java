/*
 * Reads a JDBC result set's column metadata once into arrays, so that row loops can get each
 * column's label, upper-cased type name and binary or CLOB flag without asking ResultSetMetaData
 * for every cell. All accessors take the 1-based JDBC column index and read the 0-based arrays.
 */
package org.obsara.mmcomp.reldb;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Locale;

public class FastMetaData {

    private String[] name;
    private String[] type;
    private boolean[] goodForXml;
    private boolean[] isClob;
    private int count;

    public int columnCount() {
        return count;
    }

    public String name(int index) {
        // The index is 1-based, like JDBC. Index 0 or an index above count throws
        // ArrayIndexOutOfBoundsException.
        return name[index - 1];
    }

    public String type(int index) {
        return type[index - 1];
    }

    public boolean goodForXml(int index) {
        return goodForXml[index - 1];
    }

    public boolean isClob(int index) {
        return isClob[index - 1];
    }

    public FastMetaData(ResultSet rs) throws Exception {
        Locale enLocale = new Locale("en");
        ResultSetMetaData rsmd = rs.getMetaData();
        count = rsmd.getColumnCount();
        name = new String[count];
        type = new String[count];
        goodForXml = new boolean[count];
        isClob = new boolean[count];
        int j = -1;
        for (int i = 1; i <= count; i++) {
            j++;
            // Upper-casing uses an English locale, so the CLOB and BLOB checks below do not depend
            // on the platform's default locale.
            String tn = rsmd.getColumnTypeName(i).toUpperCase(enLocale);
            String colname = rsmd.getColumnLabel(i);
            // A null or blank label falls back to the column name.
            if (colname == null || colname.trim().length() == 0) {
                colname = rsmd.getColumnName(i);
            }
            name[j] = colname;
            type[j] = tn;
            // Type names containing BLOB or MAGE (for example IMAGE) are marked not goodForXml,
            // and their isClob stays at the default false. Only a type named exactly CLOB is
            // flagged as a CLOB.
            if (tn.indexOf("BLOB") > -1 || tn.indexOf("MAGE") > -1) {
                goodForXml[j] = false;
            } else {
                goodForXml[j] = true;
                if (tn.equals("CLOB")) {
                    isClob[j] = true;
                } else {
                    isClob[j] = false;
                }
            }
        }
    }

}
