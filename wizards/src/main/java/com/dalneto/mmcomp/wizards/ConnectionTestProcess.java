/*
 * Tests a JDBC connection described by request parameters and writes the outcome as text into a
 * target symbol of the request. Only processRecord does work; prepare and finalizeProcess are
 * empty. It resolves the parameters, then either reports that JNDI data sources are not tested, or
 * loads the driver class, opens and immediately closes a connection, and stores a localized
 * success text. Errors become a message that overwrites the same symbol.
 */
package com.dalneto.mmcomp.wizards;

import java.sql.Connection;
import java.sql.DriverManager;

import org.obsara.config.ConfigParameterException;
import org.obsara.process.Process;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.resource.ResourceException;

public class ConnectionTestProcess extends Process {

    public ConnectionTestProcess() {
    }

    public void prepare() throws ProcessException {
    }
    public void processRecord(ProcessRecord inRecord) throws ProcessException {

        Connection dbConnection = null;
        try {
            // Resolved outside the inner try, so a config failure here reaches the outer catch and
            // becomes a ProcessException instead of a message.
            String targetSymbol = processConfig.getParameter("targetSymbol").resolve(request).stringValue();
            String msg = "";
            String jndiDS = null;
            String driver = null;
            String dbURL = null;
            String userName = null;
            String passWord = null;


            try {

                jndiDS = processConfig.getParameter( "jndids" ).resolve(request).stringValue(null);
                driver = processConfig.getParameter( "driver" ).resolve(request).stringValue(null);
                dbURL = processConfig.getParameter( "dburl" ).resolve(request).stringValue(null);
                userName = processConfig.getParameter( "user" ).resolve(request).stringValue(null);
                passWord = processConfig.getParameter( "password" ).resolve(request).passwordValue("");

                if ( jndiDS != null ) {
                    // A JNDI data source gets completion code 4 and a fixed message; no connection
                    // is attempted.
                    setCompletionCode(4);
                    request.getSymbolResolver().setValue(targetSymbol, "JNDI Data Source Connections cannot be tested");
                }
                else {
                    // A null or unknown driver throws here: a NullPointerException ends up in the
                    // generic handler, while ClassNotFoundException gets the localized message.
                    Class.forName( driver );

                    // The credential form of getConnection is used only when both user and
                    // password are non-null; otherwise only the URL is passed.
                    if ( userName != null && passWord != null ) {
                        dbConnection = DriverManager.getConnection(dbURL, userName, passWord);
                    }
                    else {
                        dbConnection = DriverManager.getConnection( dbURL );
                    }
                    // Opening the connection is the whole test, so it is closed at once.
                    dbConnection.close();

                    request.getSymbolResolver().setValue(targetSymbol, request.getResourceText("CONNECTION_SUCCESSFUL", null,
                                                                                               "mor_wizards"));
                }
            }
            catch (ClassNotFoundException cnfe) {
                try {
                    // The driver name is passed as the message argument; a failure to load this
                    // text is rethrown as a ProcessException.
                    msg = request.getResourceText("JDBC_DRIVER_NOT_FOUND", new String[] {driver}, "mor_wizards");
                }
                catch (ResourceException resE) {
                    throw new ProcessException(resE);
                }
            }
            catch (Exception ex) {
                // Falls back to toString when the exception has no message, so msg is not left
                // empty.
                msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            // msg stays empty on the JNDI and success paths, so the text already stored in the
            // symbol is kept.
            if (msg.length() > 0) {
                try {
                    request.getSymbolResolver().setValue(targetSymbol, msg);
                }
                catch (Exception e) {
                }
            }
        }
        catch (ConfigParameterException cpe) {
            throw new ProcessException(cpe);
        }

    }
    public void finalizeProcess() throws ProcessException {
    }

}
