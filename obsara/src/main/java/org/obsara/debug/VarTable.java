/*
 * Collects variables by name, one row per name with a slot for each scope, and renders them as an
 * HTML debug table. setValue fills the rows. print sorts the names without regard to case and
 * writes one table row per name, with slots 0 to 2 and the request parameter of the same name,
 * HTML-escaping names and values.
 */
package org.obsara.debug;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;

import org.obsara.servlet.ObsaRaRequest;

class VarTable {
	/**
	 * Maps each variable name to a String[4] indexed by scope; a slot stays null until it is set.
	 */
	Hashtable table = new Hashtable();

	void setValue (int scope, String name, String value) {
		String[] row = (String[])table.get(name);
		if (row == null) {
			row = new String[]{null,null,null,null};
			table.put(name, row);
		}
		// scope must be 0 to 3 or the array store throws; a second value for the same name and
		// scope replaces the first.
		row[scope] = value;
	}

	String print (ObsaRaRequest request) {

		StringBuffer buf = new StringBuffer();

		buf.append("<table border='0' style='padding:5px; background-color:white; font-size:8pt;font-family:Tahoma'>");

		buf.append("<tr style='background-color:silver; font-weight:bold' >");
		buf.append(tdHdrName("Name"));
		buf.append(tdHdr("Pool Var"));
		buf.append(tdHdr("Page Var"));
		buf.append(tdHdr("Session Var"));
		buf.append(tdHdr("Input Param"));
		buf.append("</tr>");

		// The entries are copied to an array so they can be sorted, since a Hashtable keeps no
		// order.
		Object[] array = table.entrySet().toArray();

		// sort entries by name, ignoring case
		Comp comp = new Comp();
		Arrays.sort(array, comp);

		for (int i=0; i<array.length; i++) {
			Map.Entry entry = (Map.Entry)array[i];
			String key = (String)entry.getKey();
			String[] row = (String[])entry.getValue();
			buf.append("<tr>");
			buf.append(tdName(key));
			buf.append(tdVal(row[0]));
			buf.append(tdVal(row[1]));
			buf.append(tdVal(row[2]));
			// The last column is read from the request parameters, not from the row.
			buf.append(tdVal(request.getParameter(key, null)));
			buf.append("</tr>");
		}

		buf.append("</table>");
		return buf.toString();
	}

	String tdHdr     (String val) {return "<td class='dbg0'>"+val+"</td>";}
	String tdHdrName (String val) {return "<td class='dbg3'>"+val+"</td>";}
	String tdName    (String val) {return "<td class='dbg2'>"+escape(val)+"</td>";}

	String tdVal     (String val) {
		// A null value (scope not set) gets the grey dbg1 cell; an empty string shows as a blank
		// dbg5 cell.
		if (val == null){
			return "<td class='dbg1'>&nbsp;</td>";
		}
		return "<td class='dbg5'>"+(val.length()==0?"&nbsp;":escape(val))+"</td>";
	}

	// escapes HTML special characters of variable names and values
	private static String escape (String val) {
		if (val == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(val.length());
		for (int i=0; i<val.length(); i++) {
			char c = val.charAt(i);
			switch (c) {
				case '<':  out.append("&lt;"); break;
				case '>':  out.append("&gt;"); break;
				case '&':  out.append("&amp;"); break;
				case '"':  out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default:   out.append(c);
			}
		}
		return out.toString();
	}
	
	class Comp implements Comparator {
		public int compare (Object o1, Object o2){
			// Names that differ only in case compare equal; Arrays.sort is stable for objects, so
			// such names keep their order from the copied array.
			String s2 = (String)((Map.Entry)o2).getKey();
			return ((String)((Map.Entry)o1).getKey()).compareToIgnoreCase(s2);
		}
	}
}
