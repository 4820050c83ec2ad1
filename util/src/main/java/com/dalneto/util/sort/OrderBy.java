package com.dalneto.util.sort;

import java.sql.Connection;
import java.sql.SQLException;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;
import org.obsara.evaluator.Symbol;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.XString;

/**<code>
 * @mscript.syntax orderBy(column_name [,column_name [,column_name...]] ) 
 * @mscript.desc Returns an "ORDER BY" string for a SQL statement.
 * @mscript.example $:DS1.userSQLOrderBy = orderBy("rec_id,+fullname,-title,upper(first_name)");<br/>
 *  <code><pre>&lt;modula:text><br/>
 *<br/>
 * SELECT * FROM employees $:html:DS1.userSQLOrderBy <br/>
 *<br/>
 *&lt;/modula:text><br/>
 * </pre></code>
 *
 * @mscript.params Takes 1 parameter: <br/>
 * <br/>
 * 1st parameter:  column names. <br/>
 *  The string can be appended with a plus (+) or minus (-) sign which stands for ascending and descending sort respectively.<br/>
 *  "+" is the default order for a column and does not need to be specified.<br/>
 *  Use quotes if the column name contains a special character like space.<br/>
 *<br/>
 *
 * @mscript.result A string containing column names and sorting order like: 'ORDER BY fullname ASC'<br/>
 *                 The result depends on the latest clicked sort-link.<br/>
 *                 If a mouseclick was not caught yet a default column will be sorted as definied in the parameter.<br/>
 *<br/>
 *
 * @mscript.see setDSVar, dataGridLink, dataGridElement, dataGridElementList<br/>
 * @mscript.remarks *The user may want to sort the patient names regarding the Turkish alphabetical order.<br/>
 *  Use an "*" sign in front of the column name. You may want to put that column in quotes.<br/>
 *  For example: orderBy("-rec_id,*first_name")<br/>
 * <br/>
 *  * In order to sort the columns also lexicographically, depending on the database, the following section in configuration file is<br/>
 *  required; <pre>
 * &lt;NLS_SORT_ORACLE_TR value="NLSSORT(*colname,'NLS_SORT=Xturkish')" /><br/>
 * &lt;NLS_SORT_MSSQL_TR value="*colname COLLATE Latin1_General_CS_AI" /><br/>
 *</pre><br/>
 * The name of this section must start with NLS_SORT_ and include 2 underscores.<br/>
 *
 * * The string <b>*colname</b> will be replaced with an appropriate column name. <br/>
 * <br/>
 * 
 *</code>
 */


public class OrderBy implements MScriptFunction {
    public Object execute(Expression[] args, MScriptFunctionContext context) throws MScriptFunctionException {
        ObsaRaRequest request = context.getRequest();
        if (args.length < 1)
            throw new MScriptFunctionException("Insufficient parameters given. Expected 1.");
        try {
            MMSymbolResolver resolver = context.getSymbolResolver();
            
            String this_dsname = request.getVPool().get("THIS_DSNAME");
            if (this_dsname == null || this_dsname.trim().length() == 0) throw new MScriptFunctionException("Pool variable 'THIS_DSNAME' is empty.");
            Symbol order_by_sym = new Symbol(this_dsname + "_order_by");
            String pagevar_order_by = null;
            // A request parameter wins over the stored page variable and is saved back, so the
            // chosen sort survives later requests that carry no parameter.
            if ((pagevar_order_by = request.getParameter(order_by_sym.getName(), null)) == null) {
                pagevar_order_by = request.getVars().getPageVar(order_by_sym.getName());
            } else request.getVars().setPageVar(order_by_sym.getName(), pagevar_order_by);
            if (pagevar_order_by == null) pagevar_order_by = "";
            // The page variable has the form "column,flag"; with no comma the whole value is the
            // column and the flag is empty.
            String selected_col = XString.before(pagevar_order_by, ',', pagevar_order_by);
            String selected_dir_flag = XString.after(pagevar_order_by, ',', "");
            String[] cols = XString.split(args[0].eval(resolver), ',');
            
            boolean col_selected = false;
            
            boolean is_nls_sort = false;
            
            boolean default_col_is_nls_sort = false;
            String default_col = null;
            String default_direction = "ASC";
            // Only a "+" or "-" prefix marks a default column, and each such prefix replaces the
            // previous one, so the last signed column before the match or end becomes the default.
            for (int i = 0; i < cols.length; ++i) {
                // Reset per column so that after a match is_nls_sort describes the matched column.
                is_nls_sort = false;
                String colname = cols[i];
                if (colname.startsWith("+")) {
                    colname = colname.substring(1);
                    default_direction = "ASC";
                    default_col = "?";
                } else if (colname.startsWith("-")) {
                    colname = colname.substring(1);
                    default_direction = "DESC";
                    default_col = "?";
                }
                if (colname.startsWith("*")) {
                    is_nls_sort = true;
                    colname = colname.substring(1);
                }
                // The "?" marker set just above makes the column name, stripped of its "+", "-"
                // and "*" prefixes, the default.
                if (default_col != null && default_col.equals("?")) {
                    default_col = colname;
                    default_col_is_nls_sort = is_nls_sort;
                }
                // Comparison is on the stripped name, so "-*title" matches a selected "title".
                if (colname.equals(selected_col)) {
                    col_selected = true;
                    break;
                }
            }
            String direction = "ASC";
            if (!col_selected) {
                // Without a match and without any signed column no ordering is produced.
                if (default_col == null) return "";
                selected_col = default_col;
                is_nls_sort = default_col_is_nls_sort;
                direction = default_direction;
            }
            // Flag "2" forces DESC even for a default declared ascending; any other flag keeps the
            // chosen direction.
            if (selected_dir_flag.equals("2")) direction = "DESC";
            
            // Stores the opposite flag so a sort link can toggle: an ASC result stores "2", a DESC
            // result stores "1".
            String next_dir_flag = direction.equals("ASC") ? "2" : "1";
            String next_dir_flag_param = this_dsname + "_order_dir_" + selected_col;
            request.getVPool().put(next_dir_flag_param, next_dir_flag);
            
            String nls_sort = null;
            if (is_nls_sort) nls_sort = getNlsSort(context);
            // Without a configured NLS expression the plain column name is used even for "*"
            // columns.
            if (nls_sort == null) return "ORDER BY " + selected_col + " " + direction;
            else {
                selected_col = XString.replace(nls_sort, "*colname", selected_col);
                return "ORDER BY " + selected_col + " " + direction;
            }
        } catch (Exception e) {
            throw new MScriptFunctionException(e);
        }
    }
    
    private String getNlsSort(MScriptFunctionContext context) {
        ObsaRaRequest request = context.getRequest();
        String lang = request.getLanguage();
        String dbProductName = null;
        // No connection means no NLS sort.
        Connection conn = (Connection) request.peek("current.jdbc.connection");
        if (conn != null) {
            try {
                // The upper-cased product name forms the middle of the config key, e.g.
                // NLS_SORT_ORACLE_TR for an Oracle database and language "tr".
                dbProductName = conn.getMetaData().getDatabaseProductName().toUpperCase();
            } catch (SQLException e) {
            }
        }
        // Metadata errors are swallowed and fall back to the plain column.
        if (dbProductName == null) return null;
        if (lang == null) return null;
        try {
            ConfigParameter param = context.getMScriptFunctionConfig().getParameter("NLS_SORT_" + dbProductName + "_" + lang.toUpperCase());
            if (param == null) return null;
            else return param.stringValue(null);
        } catch (ConfigParameterException e) {
        }
        return null;
    }
}
