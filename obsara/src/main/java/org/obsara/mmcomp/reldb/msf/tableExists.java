/*
 * Looks up the first parameter's value as a table name pattern in the metadata of the request's
 * current JDBC connection and returns a Boolean that is true when any table matches.
 */
package org.obsara.mmcomp.reldb.msf;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MScriptFunction;
import org.obsara.evaluator.MScriptFunctionContext;
import org.obsara.evaluator.MScriptFunctionException;

/**
 * Function to see if a table exists or not
 */
public class tableExists implements MScriptFunction {
    
    public tableExists() {
        // Does nothing
    }

    public Object execute(Expression[] params, MScriptFunctionContext msfc) throws MScriptFunctionException {
        try {
            // A missing parameter or missing connection is thrown inside the try, so it reaches
            // the caller wrapped by the catch below.
            if (params.length < 1) throw new MScriptFunctionException("Parameters are less than expected for tableExists()");
            
            Connection con = (Connection) msfc.getRequest().peek("current.jdbc.connection");
            if (con == null) throw new MScriptFunctionException("No connection is available");

            DatabaseMetaData md = con.getMetaData();

            String tableName = params[0].eval(msfc.getSymbolResolver());
            
            // Passing null for catalog and schema searches all of them, and null types include
            // every table type; "%" or "_" in the name match as wildcards.
            ResultSet rs = md.getTables(null, null, tableName, null);
            try {
                // rs.next() is true for the first matching row; the result set is closed in every
                // case.
                return new Boolean(rs.next());
            } finally {
                rs.close();
            }

        } catch(Exception ex) {
            throw new MScriptFunctionException(ex);
        }
    }
}
