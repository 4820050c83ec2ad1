/*
 * Checks how the field-mapping parsers read "name:expr" lists split by ";" and line breaks:
 * RecordMap expressions evaluated against a made-up line, column letters, rejected items, and the
 * FieldMapX start and end offsets for delimited and fixed-width files.
 */
package com.dalneto.mmcomp.filer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;
import org.obsara.evaluator.SymbolResolver;

/**
 * The column mappings of the text-file jobs behind mor.Filer.Extra: RecordMap/FieldMap ("name:expr"
 * of RecordQueryDataService and RecordQueryProcess) and FieldMapX (LoadTextFileToADOMProcess).
 */
public class FieldMappingTest {

    /** The symbols a record query offers while a line is read: _COLNR_n, column letters, LINE. */
    private static SymbolResolver line(final String... columns) {
        // Keys _COLNR_0 onward hold the columns; column letters are answered from the array
        // through RecordMap.getFieldIndex, and a letter past the last column falls back to the map
        // and gives null.
        final HashMap values = new HashMap();
        for (int i = 0; i < columns.length; i++)
            values.put("_COLNR_" + i, columns[i]);
        return new SymbolResolver() {
            public int getType(String name) { return 0; }
            public String getValue(String name) {
                int i = RecordMap.getFieldIndex(name);
                return i > -1 && i < columns.length ? columns[i] : (String)values.get(name);
            }
            public String getStringValue(String name) { return getValue(name); }
            public double getNumberValue(String name) { return Double.parseDouble(getValue(name)); }
            public boolean getBoolValue(String name) { return Boolean.parseBoolean(getValue(name)); }
            public void setValue(String name, String value) {}
        };
    }

    @Test
    public void recordMapTurnsColumnNumbersIntoColumnReferences() throws Exception {
        // With a separator, numbers are 1-based columns: ID:1 gives column 0 ("7"), while C and 3
        // both point to column 2 ("Rome").
        RecordMap map = new RecordMap("ID:1; NAME:C\nCITY:3", true);
        assertArrayEquals(new String[] {"ID", "NAME", "CITY"}, map.getFieldNames());
        SymbolResolver sr = line("7", "x", "Rome");
        assertEquals("7", map.fields[0].expression.eval(sr));
        assertEquals("Rome", map.fields[1].expression.eval(sr));
        assertEquals("Rome", map.fields[2].expression.eval(sr));

        // without a separator a number is not a column but a constant
        assertEquals("1", new RecordMap("ID:1", false).fields[0].expression.eval(sr));
    }

    @Test
    public void columnLetters() {
        assertEquals(2, RecordMap.getFieldIndex("c"));
        // A is 0, and two letters count as (first + 1) * 26 + second: BB is 2 * 26 + 1 = 53; three
        // letters or a digit give -1.
        assertEquals(53, RecordMap.getFieldIndex("BB"));
        assertEquals(-1, RecordMap.getFieldIndex("ABC"));
        assertEquals(-1, RecordMap.getFieldIndex("1"));
    }

    @Test
    public void aMappingItemWithoutExpressionIsRejected() throws Exception {
        // An item without a colon and one with nothing after the colon must both fail.
        for (String mapping : new String[] {"ID:1; NAME", "ID:"}) {
            try {
                new RecordMap(mapping, true);
                fail(mapping);
            }
            catch (InvalidFieldMappingException e) {
                assertEquals("INVALID_FIELD_MAPPING", e.getMessage());
            }
        }
    }

    @Test
    public void fieldMapXDelimitedColumnsByNumberOrLetter() throws Exception {
        // Numbers and letters become 0-based starts (1 gives 0, C gives 2, AB gives 27); delimited
        // fields keep end 0, and the empty items after ";;" add no field.
        FieldMapX map = new FieldMapX("ID:1; NAME:C\nX:AB;;", true);
        assertArrayEquals(new String[] {"ID", "NAME", "X"}, map.names);
        assertArrayEquals(new int[] {0, 2, 27}, map.starts);
        assertArrayEquals(new int[] {0, 0, 0}, map.ends);
    }

    @Test
    public void fieldMapXFixedWidthPositionAndLength() throws Exception {
        // Fixed width is position,length with a 1-based position: 4,5 gives start 3 and end 3 + 5
        // = 8. Position 0, length 0, a missing length, a letter or a missing colon are refused.
        FieldMapX map = new FieldMapX("ID:1,3;NAME:4,5", false);
        assertArrayEquals(new int[] {0, 3}, map.starts);
        assertArrayEquals(new int[] {3, 8}, map.ends);
        for (String mapping : new String[] {"ID:0,3", "ID:1,0", "ID:1", "ID:a,2", "ID"}) {
            try {
                new FieldMapX(mapping, false);
                fail(mapping);
            }
            catch (InvalidFieldMappingException e) {
                assertEquals("INVALID_FIELD_MAPPING", e.getMessage());
            }
        }
    }
}
