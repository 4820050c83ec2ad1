/*
 * Builds an SQL "ORDER BY" clause for one data source and only lets through a column named in the
 * first parameter's list. The requested column and direction come from the request parameter named
 * THIS_DSNAME plus "_orderby", or from the page variable of that name when the parameter is
 * absent. A value taken from the request is also written to that page variable, so later calls
 * that lack the parameter see it. List entries can mark a default column with "a" or "d" and a
 * language-sensitive column with "*". For a "*" column, getNlsSort supplies a configured sort
 * expression chosen by database product and request language.
 */
package org.obsara.mmcomp.reldb.msf;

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

public class OrderBy implements MScriptFunction{
    
    public OrderBy() {}

    /**
     * The first parameter is a comma-separated list whose entries hold a column, then a space,
     * then options, e.g. "name a,title*,created". The result is either an empty string or text
     * such as "ORDER BY name DESC".
     */
    public Object execute(Expression[] params, MScriptFunctionContext msfc) 
    throws MScriptFunctionException {
        ObsaRaRequest request = msfc.getRequest();
        if (params.length < 1) throw new MScriptFunctionException("Insufficient parameters given. Expected 1.");

        try {
            MMSymbolResolver sr = msfc.getSymbolResolver();
            String s = null;
            Symbol sym = null;

            String dsname = request.getVPool().get("THIS_DSNAME");
            if (dsname != null) {
                sym = new Symbol(dsname+"_orderby");
                // The request parameter takes priority over the stored page variable; without a
                // THIS_DSNAME value, both are skipped and s stays null.
                String ival = request.getParameter(sym.getName(), null);
                if (ival == null) {
                    s = request.getVars().getPageVar(sym.getName());
                } else {
                    s = ival;
                    request.getVars().setPageVar(sym.getName(), ival);
                }
            }

            if (s == null) {
                s = "";
            }
            // The stored value has the form "column,direction", e.g. "title,d" gives byField
            // "title" and direction "d"; with no comma, the whole string is the column and
            // direction is empty.
            String byField = XString.before(s, ',', s);
            String direction = XString.after(s, ',', "");

            String fields = params[0].eval(sr);

            String [] names = XString.split(fields, ',');
            boolean isIn = false;
            boolean languageSensitiveSort = false;
            boolean defaultLanguageSensitiveSort = false;
            String defaultSortField = null;
            String defaultSortDir = "ASC";
            // Check if the given byField is in the given fields. This is to avoid sql injections
            for (int i = 0; i < names.length; i++) {
                // Reset for each entry, so a "*" on an earlier column does not carry over to the
                // column that matches.
                languageSensitiveSort = false;
                String n = names[i];
                String opts = XString.after(n, " ", "");
                n = XString.before(n, " ", n);
                
                // "a" is tested before "d", so an entry holding both is ascending; a later marked
                // entry replaces an earlier default, as long as the loop has not yet stopped on a
                // match.
                if (opts.indexOf("a") > -1) {
                    defaultSortField = "?";
                    defaultSortDir = "ASC";
                } else if (opts.indexOf("d") > -1) {
                    defaultSortField = "?";
                    defaultSortDir = "DESC";
                }

                if (opts.indexOf("*") > -1) languageSensitiveSort = true;
                
                // "?" only flags that the current entry was just marked as default; it is replaced
                // by that entry's column name right away.
                if (defaultSortField != null && defaultSortField.equals("?")) {
                    defaultSortField = n;
                    defaultLanguageSensitiveSort = languageSensitiveSort;
                }
                // The comparison is exact and case-sensitive, so only a column spelled as in the
                // list reaches the SQL text; the break keeps the flags of the matched entry.
                if (n.equals(byField)) {
                    isIn = true;
                    break;
                }
            }
            String sortDir = "ASC";
            if (!isIn) {
                // Fall back to the default sort field, if any
                if (defaultSortField == null) {
                    return "";
                }
                else {
                    // The fallback is written back as "column,a" or "column,d", e.g. default entry
                    // "created d" stores "created,d".
                    byField = defaultSortField;
                    languageSensitiveSort = defaultLanguageSensitiveSort;
                    sortDir = defaultSortDir;
                    if (sym != null) {
                        request.getVars().setPageVar(sym.getName(), byField+","+(sortDir.equals("ASC") ? "a" : "d"));
                    }
                }
            }
            // A requested "d" still applies after falling back, so "bogus,d" with default "created
            // a" sorts created DESC; any other direction text keeps the direction already chosen.
            if (direction.equals("d")) sortDir = "DESC";

            String NLS_SORT = null;
            if (languageSensitiveSort) NLS_SORT = getNlsSort(msfc);

            if (NLS_SORT == null) {
                return "ORDER BY "+byField +" "+ sortDir;
            } else {
                // The configured text uses "*colname" as the column slot, e.g. template
                // "F(*colname)" with column "title" gives "ORDER BY F(title) ASC".
                String func = XString.replace(NLS_SORT, "*colname", byField);
                return "ORDER BY "+func +" "+ sortDir;
            }
            

        } catch(Exception ex) {
            // Failures from evaluating the parameter or reading request state are all rethrown as
            // MScriptFunctionException.
            throw new MScriptFunctionException(ex);
        }
    }

    /**
     * Returns null when the request holds no connection, metadata reading fails, the language is
     * null, or no matching parameter is configured; e.g. product "PostgreSQL" with language "en"
     * looks up "NLS_SORT_POSTGRESQL_EN".
     */
    private String getNlsSort(MScriptFunctionContext msfc) {
        ObsaRaRequest request = msfc.getRequest();
        String code = request.getLanguage();
        String db = null;

        Connection con = (Connection) request.peek("current.jdbc.connection");
        if (con != null) {
            try {
                // The upper-cased product name becomes part of the config key; a SQLException here
                // leaves db null, so no language-sensitive sort is used.
                db = con.getMetaData().getDatabaseProductName().toUpperCase();
            } catch(SQLException ex) {
                // Fall thru
            }
        }

        if (db == null) return null;
        if (code == null) return null;

        try {
            ConfigParameter func = msfc.getMScriptFunctionConfig().getParameter("NLS_SORT_"+db+"_"+code.toUpperCase());
            if (func == null) return null;
            return func.stringValue(null);
        } catch(ConfigParameterException ex) {
            return null;
        }
    }

}
