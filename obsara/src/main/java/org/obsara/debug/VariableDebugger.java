/*
 * Injects a debug view of the request's variables into a finished HTML page. insertVariableTable
 * adds the style block before "</head>" and the table built by print right after the opening body
 * tag. print gathers page, session and pool variables into a VarTable, one scope slot each, and
 * renders it.
 */
package org.obsara.debug;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.obsara.servlet.ObsaRaRequest;

public class VariableDebugger {

	/**
	 * Each scope is an index into a VarTable row; pool, page and session fill its first three
	 * columns.
	 */
	private static final int SCOPE_V = 0;
	private static final int SCOPE_P = 1;
	private static final int SCOPE_S = 2;
	private static final int SCOPE_I = 3;

	public static String insertVariableTable(ObsaRaRequest request, String html) {

		// The search is case-sensitive; without "</head>" no styles are added, but the table is
		// still inserted.
		int x = html.indexOf("</head>");
		if (x>-1) {
			html = html.substring(0,x) + getStyles() + html.substring(x);
		}
		
		x = html.indexOf("<body");
		if (x>-1) {
			// Moves to the end of the body tag, so "<body class='x'>" gets the table after its
			// '>'; with no '>' nothing is inserted.
			x = html.indexOf(">", x);
			if (x>-1) {
				html = html.substring(0, x+1)
					 + print(request)
					 + html.substring(x+1);
			}
		}

		return html;
	}

	private static String print(ObsaRaRequest request) {
		VarTable vtab = new VarTable();
		Properties props;

		// Each scope writes its own slot, so the order of these three loops does not change the
		// output.
		props = request.getVars().getPageVars();
		if (props != null) {
			Iterator itr = props.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				vtab.setValue(SCOPE_P, (String)entry.getKey(), (String)entry.getValue());
			}
		}

		props = request.getVars().getSessionVars();
		if (props != null) {
			Iterator itr = props.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				vtab.setValue(SCOPE_S, (String)entry.getKey(), (String)entry.getValue());
			}
		}

		props = request.getVPool().getSnapShot();
		if (props != null) {
			Iterator itr = props.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				vtab.setValue(SCOPE_V, (String)entry.getKey(), (String)entry.getValue());
			}
		}

		return vtab.print(request);
	}

	public static String getStyles() {
		// These class names match the ones VarTable gives its cells.
		return "<style type='text/css'>\n"
			+"  .dbg0  {background-color: #DEDEDE; border-style: solid; border-width: 0px 1px 1px 0px; border-color: silver}\n"
			+"  .dbg1  {background-color: #F2F0F0; border-style: solid; border-width: 0px 1px 1px 0px; border-color: silver}\n"
			+"  .dbg2  {background-color: #EDF6FF; border-style: solid; border-width: 0px 1px 1px 1px; border-color: silver}\n"
			+"  .dbg3  {background-color: #D8EAFB; border-style: solid; border-width: 0px 1px 1px 1px; border-color: silver}\n"
			+"  .dbg5  {background-color: white;   border-style: solid; border-width: 0px 1px 1px 0px; border-color: silver}\n"
			+"</style>";
	}
}
