/*
 * Runs a data source's configured SQL, which may hold several ';'-separated statements or stored
 * procedure calls, and turns result rows into "item" nodes of an ADOM. execute resolves the
 * connection and, during paging navigation, may reuse a cached scrollable result set instead of
 * querying again. It runs each statement and then fills the ADOM with either all rows or one page,
 * which it reaches by skipping rows. Statements beginning with "selecT" produce no rows; setFields
 * uses their first row to set pool, page or session variables instead. The fields noi and bed hold
 * per-call state that execute resets and that skip and fillADOM read and update.
 */
package org.obsara.mmcomp.reldb;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMException;
import org.obsara.adom.ADOMNode;
import org.obsara.cache.VariablePool;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameter;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.Paging;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.exception.ExceptionUtils;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.JdbcConnection;
import org.obsara.util.JdbcUtils;
import org.obsara.util.XString;

/**
 * Executes a reldb query.
 */
public class ReldbQuery {

    private Logger logger;

    private ObsaRaRequest request;

    private Paging paging;

    private DataSourceConfig dsconfig;

    /**
     * Counts the rows consumed in paging mode, both skipped and read. skip and the paged fillADOM
     * increment it, and execute uses it to report item counts to paging.
     */
    private int noi = 0;

    /**
     * Blob export definition of the most recently run statement; fillADOM uses it to decide which
     * columns are exported as blobs.
     */
    private BlobExportDefinition bed = null;

    public ReldbQuery(ObsaRaRequest request, DataSourceConfig dsconfig, Paging paging, Logger logger) {
        super();
        this.request = request;
        this.dsconfig = dsconfig;
        this.paging = paging;
        this.logger = logger;
    }

    /**
     * Fills the ADOM with result data.
     * 
     * @param adom
     *            where result data as ADOMNodes with MMData is added
     * @exception ADOMException
     *            when the query execution fails
     */
    public void execute(ADOM adom) throws ADOMException {
        // These fields outlive a call, so they are cleared at the start of each run.
        noi = 0;
        bed = null;
        if (logger.LEVEL1)
            logger.printres("DEBUGGING_DATASOURCE_STARTED", dsconfig.getName());
        String querypart = null;
        Connection con = null;
        Statement stmt = null;
        CallableStatement cstmt = null;
        ResultSet rs = null;
        ResultSet rsSpecial = null;
        try {
            // The "conn" parameter names a jdbcConnection config. If that config is missing, a
            // ReldbADOMException is thrown; the catch block below logs it and rethrows it wrapped
            // in an ADOMException.
            String conName = dsconfig.getParameter("conn").resolve(request).stringValue();
            Config conConfig = ConfigManager.getConfig("jdbcConnection", conName);
            if (conConfig == null)
                throw new ReldbADOMException("CONNECTION_CONFIG_MISSING", new String[] { conName }, null);
            String Dburl = conConfig.getParameter("dburl").resolve(request).stringValue("");
            int RefreshTimeOut = dsconfig.getRefreshTimeout(request);
            boolean keepResultSet = false;
            // Paging is on whenever itemsPerPage is positive.
            boolean pagingNeeded = paging.getItemsPerPage() > 0;
            boolean navigation = false;
            // Prepare query
            String qs = dsconfig.getParameter("query").stringValue();
            // Get resultset from cache, if applicable
            if (pagingNeeded) {
                // A request attribute "obsara.refresh.datasource.<name>" equal to "true" marks
                // page navigation. A result set is cached only when paging is on and the refresh
                // timeout is positive.
                String rdsr = (String) request.getAttribute("obsara.refresh.datasource." + dsconfig.getName());
                navigation = (rdsr != null && rdsr.equals("true"));
                if (RefreshTimeOut > 0)
                    keepResultSet = true;
            }
            String key = null;
            if (keepResultSet) {
                // The key combines session id and data source name, so each session has its own
                // cached result set per data source.
                key = request.getSession().getId() + "_" + dsconfig.getName();
                if (navigation) {
                    rs = ResultSetCache.getInstance().getResultSet(key);
                    if (rs != null) {
                        request.push("current.jdbc.connection", rs.getStatement().getConnection());
                        // The cursor of a cached set was moved by an earlier page read, so it is
                        // rewound before skipping starts again.
                        rs.beforeFirst();
                    }
                } else {
                    // A request that is not navigation drops any cached set, so the query runs
                    // again on current data.
                    ResultSetCache.getInstance().removeResultSet(key);
                }
            }
            boolean SPCall = false;
            querypart = null;
            String savedQueryPart = null;
            if (rs == null) {
                // Execute the query statements
                if (pagingNeeded && keepResultSet)
                    con = JdbcConnection.getConnection(null, conName);
                else
                    con = JdbcConnection.getConnection(request, conName);
                MMSymbolResolver mmsr = request.getSymbolResolver();
                request.push("current.jdbc.connection", con);
                // The resolver splits the query on ';' and returns null from nextStatement after
                // the last statement. The SQL injection check stays on while statements are
                // resolved and is switched off after the loop.
                MScriptResolver resolver = new MScriptResolver(qs, mmsr, ';');
                resolver.setSqlInjectionCheck(true);
                // Set double backslash replace, if applicable
                ConfigParameter driver = dsconfig.getParameter("driver");
                ConfigParameter doubleBS = dsconfig.getParameter("doubleBS");
                // Backslashes are doubled when the driver string contains "mysql" or when the
                // doubleBS parameter is true.
                boolean doublebs = driver.resolve(request).stringValue("").indexOf("mysql") > -1;
                doublebs = doublebs || (doubleBS != null && doubleBS.resolve(request).booleanValue(false));
                if (doublebs)
                    resolver.setDoubleBackSlashes(true);
                // Check if characters should be ignored
                String ignoreChars = dsconfig.getParameter("ignoreChars").resolve(request).stringValue(null);
                // If settings for ignoring are given, prepare those
                boolean ignoreCR = (ignoreChars != null && ignoreChars.equalsIgnoreCase("cr"));
                boolean ignoreLF = (ignoreChars != null && ignoreChars.equalsIgnoreCase("lf"));
                // If paging is needed, publish the skip amount
                if (pagingNeeded) {
                    // The skip amount is put into the variable pool as a string before the loop
                    // runs the statements.
                    request.getVPool().put("RELDB_QUERY_SKIP_AMOUNT", paging.getSkipAmount() + "");
                }
                //Check multiple statements
                String qpart = resolver.nextStatement();
                while (qpart != null) {
                    // Blank pieces, such as the text after a trailing ';', are skipped.
                    if (qpart.trim().length() == 0) {
                        qpart = resolver.nextStatement();
                        continue;
                    }
                    querypart = qpart;
                    if (logger.LEVEL1)
                        logger.printres("QUERY_PART", querypart);
                    // If ignore settings are given, do the ignoring
                    if (ignoreCR) {
                        querypart = XString.replace(querypart, "\r", "");
                    } else if (ignoreLF) {
                        querypart = XString.replace(querypart, "\n", "");
                    }
                    // For a database product named exactly "ACCESS", newlines become spaces.
                    if (con.getMetaData().getDatabaseProductName().equals("ACCESS"))
                        querypart = querypart.replaceAll("\n", " ");

                    boolean special;
                    // A query beginning with "selecT" gets special processing
                    if (querypart.startsWith("selecT")) {
                        querypart = "select" + querypart.substring(6);
                        special = true;
                        querypart = JdbcUtils.arrangeSpecialSQL(querypart);
                        querypart = XString.replace(querypart, "vpool:", "vpool_");
                    } else {
                        special = false;
                        // Only ordinary statements are saved, so the paging code can re-execute
                        // the last one when it must rewind without a scrollable cache.
                        savedQueryPart = new String(querypart);
                    }

                    // Check for a blob export definition
                    bed = null;
                    if (BlobExportDefinition.hasBlobExportDefinition(querypart)) {
                        if (logger.LEVEL2) {
                            logger.printres("BLOB_EXPORT_DEFINITION_ENCOUNTERED");
                        }
                        bed = new BlobExportDefinition(querypart, Dburl);
                    }
                    // Check stored procedure call
                    SPCall = hasStoredProcedureCall(querypart);
                    if (SPCall) {
                        StoredProcedureCall spcall = new StoredProcedureCall(querypart, logger);
                        if (logger.LEVEL2) {
                            logger.printres("STORED_PROCEDURE_CALL_REQUESTED");
                        }
                        // For stored procedure calls, the result set comes from a
                        // CallableStatement that is scroll-insensitive and read-only.
                        if (pagingNeeded && keepResultSet && !special) {
                            cstmt = con.prepareCall(spcall.getCallString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        } else {
                            cstmt = con.prepareCall(spcall.getCallString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        }
                        if (pagingNeeded) {
                            try {
                                // The fetch size is only a hint, and a failure to set it is
                                // ignored so that the query still runs.
                                cstmt.setFetchSize(paging.getItemsPerPage());
                            } catch (Exception ex) {
                            }
                            // Without page blocks, at most skip + items + 1 rows are needed; the
                            // extra row shows whether another page exists. For example, skip 20
                            // and 10 items per page give a limit of 31. Computed limits of
                            // 50,000,000 or more are not set.
                            if (paging.getPagesPerBlock() < 1) {
                                int sze = paging.getSkipAmount() + paging.getItemsPerPage() + 1;
                                if (sze < 50000000) {
                                    try {
                                        cstmt.setMaxRows(sze);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                        spcall.registerParams(cstmt, request);
                        // If the procedure returns its result set through an output parameter, the
                        // call is executed and the set is fetched through spcall; otherwise
                        // executeQuery supplies it. After either path, output values are copied
                        // into the request.
                        if (spcall.hasResultSetOutput()) {
                            cstmt.execute();
                            rs = spcall.retrieveResultSet(cstmt);
                        } else {
                            rs = cstmt.executeQuery();
                        }
                        spcall.retrieveOutputValues(cstmt, request);
                    } else {
                        // Execute normal query
                        if (pagingNeeded && keepResultSet && !special) {
                            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        } else {
                            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        }
                        if (pagingNeeded) {
                            try {
                                stmt.setFetchSize(paging.getItemsPerPage());
                            } catch (Exception ex) {
                            }
                            // a kept result set serves the other pages too, so it is not cut
                            if (paging.getPagesPerBlock() < 1 && !keepResultSet) {
                                int sze = paging.getSkipAmount() + paging.getItemsPerPage() + 1;
                                if (sze < 50000000) {
                                    try {
                                        stmt.setMaxRows(sze);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                        long started = 0;
                        if (logger.LEVEL1) {
                            logger.printres("BEFORE_EXECUTE_QUERY", printUsedMem());
                            started = System.currentTimeMillis();
                        }
                        // Special results go into rsSpecial, so rs keeps the result of the last
                        // ordinary statement.
                        if (special)
                            rsSpecial = stmt.executeQuery(querypart);
                        else
                            rs = stmt.executeQuery(querypart);
                        if (logger.LEVEL1) {
                            long finished = System.currentTimeMillis();
                            logger.printres("AFTER_EXECUTE_QUERY", printUsedMem(), "" + (finished - started));
                        }
                        // The cached set expires after the refresh timeout.
                        if (keepResultSet && !special) {
                            ResultSetCache.getInstance().addResultSet(key, rs, RefreshTimeOut);
                        }
                    }
                    //Fill variables, if applicable && handle multiple statements
                    if (special) {
                        // A special result is used up at once: its first row sets variables, and
                        // then it is closed.
                        setFields(rsSpecial, logger);
                        rsSpecial.close();
                        querypart = null;
                    }
                    qpart = resolver.nextStatement();
                }
                resolver.setSqlInjectionCheck(false);
            }//rs
            // If only special statements ran, or no statement produced a result, there are no rows
            // to add.
            if (rs == null)
                return;
            if (!pagingNeeded) {
                // Fill in the ADOM with result data
                fillADOM(adom, rs, logger);
            } else {
                // Paging is needed, skip
                noi = 0;
                // skip returns false when the result has fewer rows than the skip amount. noi then
                // holds the row count and is reported through setNumberOfItems. The cursor is
                // rewound, or the stored procedure or saved query is executed again, and skipping
                // is repeated with a fresh read of getSkipAmount.
                if (!skip(rs, paging.getSkipAmount())) {
                    paging.setNumberOfItems(noi);
                    noi = 0;
                    if (keepResultSet) {
                        rs.beforeFirst();
                    } else if (SPCall) {
                        rs = cstmt.executeQuery();
                    } else {
                        rs = stmt.executeQuery(savedQueryPart);
                    }
                    skip(rs, paging.getSkipAmount());
                }
                // Fill in the ADOM with result data
                fillADOM(adom, rs, paging.getItemsPerPage(), paging.getPagesPerBlock(), logger);
                // If skipping needed but no records found, redo skipping
                if (paging.getSkipAmount() > 0 && adom.getNodeCount() == 0) {
                    paging.setNumberOfItems(noi);
                    noi = 0;
                    if (keepResultSet) {
                        rs.beforeFirst();
                    } else if (SPCall) {
                        rs = cstmt.executeQuery();
                    } else {
                        rs = stmt.executeQuery(savedQueryPart);
                    }
                    skip(rs, paging.getSkipAmount());
                    // Fill in the ADOM with result data
                    fillADOM(adom, rs, paging.getItemsPerPage(), paging.getPagesPerBlock(), logger);
                }
                // Set number of items
                paging.setNumberOfItems(noi);
            }
            // Close the statement, unless the result set is kept for paging
            if (!pagingNeeded || !keepResultSet) {
                if (stmt != null)
                    stmt.close();
                else if (cstmt != null)
                    cstmt.close();
            }
            request.pop("current.jdbc.object");
        } catch (Exception e) {
            // Close failures are ignored so that the original exception is the one logged and
            // rethrown. The log includes the statement text if querypart still holds it.
            try {
                if (rs != null)
                    rs.close();
                if (rsSpecial != null)
                    rsSpecial.close();
                if (stmt != null)
                    stmt.close();
                if (cstmt != null)
                    cstmt.close();
            } catch (Exception ex) {
            }
            logger.printres("SQL_EXECUTION_ERROR_IN_DATASOURCE", dsconfig.getName(), ExceptionUtils.getStackTrace(e), querypart);
            throw new ADOMException(e);
        }
    }

    // Tries to get the count of records
    private int getCount(ResultSet rs) {
        // Moves to the last row and uses its row number as the count, then rewinds. It returns 0
        // for an empty set or on error, and it needs a scrollable result set.
        int c = 0;
        try {
            if (rs.last())
                c = rs.getRow();
            rs.beforeFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    //Skip a number of records
    private boolean skip(ResultSet rs, int count) throws SQLException {
        // Advances up to count rows and counts each one in noi. If the rows run out first, the
        // total becomes noi and false is returned, with the cursor past the last row.
        for (int i = 0; i < count; i++) {
            if (!rs.next()) {
                paging.setTotalNumberOfItems(noi);
                return false;
            }
            noi++;
        }
        return true;
    }

    /**
     * Heap bytes in use, formatted with the default locale's grouping.
     */
    private String printUsedMem() {
        NumberFormat format = NumberFormat.getInstance();
        Runtime runTime = Runtime.getRuntime();
        return format.format(runTime.totalMemory() - runTime.freeMemory());
    }

    private boolean hasStoredProcedureCall(String query) {
        query = query.trim();
        // Treated as a stored procedure call when the trimmed text is longer than two characters
        // and is wrapped in braces, as in "{call p(?)}".
        return query.length() > 2 && query.charAt(0) == '{' && query.charAt(query.length() - 1) == '}';
    }

    // Fills in an ADOM with database result values - no paging
    private void fillADOM(ADOM result, ResultSet rs, Logger logger) throws Exception {
        // Every row becomes an "item" node keyed by column label. A column named in bed is
        // exported as a blob; a CLOB becomes its full text, or "" if null; a binary type becomes a
        // placeholder such as "{BLOB_DATA}"; anything else uses getString. The total item count is
        // the number of rows read.
        FastMetaData fmd = new FastMetaData(rs);
        int ctrx = 0;
        while (rs.next()) {
            ADOMNode rowNode = new ADOMNode("item");
            ctrx++;
            if (logger.LEVEL3)
                logger.print(ctrx + ". Record ...");
            for (int i = 1; i <= fmd.columnCount(); i++) {
                String colName = fmd.name(i);
                String colValue;
                if (bed != null && bed.isDefinedAsBlob(colName)) {
                    colValue = BlobExporter.exportBlob(request, rs, i, bed);
                } else if (fmd.goodForXml(i)) {
                    if (fmd.isClob(i)) {
                        Clob clob = rs.getClob(i);
                        if (clob == null) {
                            colValue = "";
                        } else {
                            // CLOB positions start at 1, and the length is cast to int.
                            colValue = clob.getSubString(1, (int) clob.length());
                        }
                    } else {
                        colValue = rs.getString(i);
                    }
                } else {
                    colValue = "{" + fmd.type(i) + "_DATA}";
                }
                rowNode.setNodeValue(colName, colValue);
                if (logger.LEVEL3)
                    logger.print("  " + fixedWidth(colName) + " : " + safe(colValue));
            }
            result.addNode(rowNode);
        }
        paging.setTotalNumberOfItems(ctrx);
    }

    // Fills in an ADOM with database result values - paging mode
    private void fillADOM(ADOM result, ResultSet rs, int amount, int ppb, Logger logger) throws Exception {
        // Continues counting in noi from the rows already skipped, and turns only the first amount
        // rows into nodes.
        FastMetaData fmd = new FastMetaData(rs);
        int count = 0;
        boolean eof = true;
        while (rs.next()) {
            count++;
            noi++;
            if (count <= amount) {
                if (logger.LEVEL3)
                    logger.print(count + ". Record ...");
                ADOMNode rowNode = new ADOMNode("item");
                for (int i = 1; i <= fmd.columnCount(); i++) {
                    String colName = fmd.name(i);
                    String colValue;
                    if (bed != null && bed.isDefinedAsBlob(colName)) {
                        colValue = BlobExporter.exportBlob(request, rs, i, bed);
                    } else if (fmd.goodForXml(i)) {
                        if (fmd.isClob(i)) {
                            Clob clob = rs.getClob(i);
                            if (clob == null) {
                                colValue = "";
                            } else {
                                colValue = clob.getSubString(1, (int) clob.length());
                            }
                        } else {
                            colValue = rs.getString(i);
                        }
                    } else {
                        colValue = "{" + fmd.type(i) + "_DATA}";
                    }
                    rowNode.setNodeValue(colName, colValue);
                    if (logger.LEVEL3)
                        logger.print("  " + fixedWidth(colName) + ":" + safe(colValue));
                }
                result.addNode(rowNode);
            } else if (ppb < 1) {
                // Without page blocks, stop after checking for one more record
                eof = false;
                boolean hasMore = rs.next();
                paging.setMorePages(hasMore || noi > paging.getItemsPerPage());
                paging.setLastPage(false);
                break;
            }
        }
        // Reached when the whole set was read. For example, with skip 10, 10 items per page and 15
        // rows, count is 5 and noi is 15, so the total is 15, morePages is true (15 > 10) and
        // lastPage is true (5 <= 10).
        if (eof) {
            paging.setTotalNumberOfItems(noi);
            paging.setMorePages(noi > paging.getItemsPerPage());
            paging.setLastPage(count <= amount);
        }
    }

    // Traces

    private String fixedWidth(String s) {
        // A name of 1 to 20 characters is padded to 20, and a longer name is cut to its first 20
        // characters, so trace lines align.
        return (s + "                   ").substring(0, 20);
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    //Handles special SELECT statements when calling the RELDB datasource (sets variables, etc)
    private void setFields(ResultSet rs, Logger logger) throws Exception {
        // Only the first row is read. With no row, every prefixed column sets its variable to "",
        // and a null value also becomes "". A case-insensitive prefix "vpool_", "ppool_" or
        // "spool_" is stripped and selects the variable pool, a page variable or a session
        // variable; other columns are ignored. For example, column VPOOL_total with value 5 sets
        // pool variable "total" to "5".
        ResultSetMetaData rsmd = rs.getMetaData();
        boolean hasResult = rs.next();
        int cc = rsmd.getColumnCount();
        VariablePool vpool = request.getVPool();
        for (int ci = 1; ci <= cc; ci++) {
            String colName = rsmd.getColumnLabel(ci);
            if (colName == null || colName.trim().length() == 0)
                colName = rsmd.getColumnName(ci);
            String colValue = "";
            if (hasResult) {
                colValue = rs.getString(ci);
                if (colValue == null)
                    colValue = "";
            }
            if (colName.toLowerCase().startsWith("vpool_")) {
                colName = colName.substring(6);
                vpool.put(colName, colValue);
                if (logger.LEVEL1)
                    logger.print("Pool variable '" + colName + "' set to '" + colValue + "'");
            } else if (colName.toLowerCase().startsWith("ppool_")) {
                colName = colName.substring(6);
                request.getVars().setPageVar(colName, colValue);
                if (logger.LEVEL1)
                    logger.print("Page variable '" + colName + "' set to '" + colValue + "'");
            } else if (colName.toLowerCase().startsWith("spool_")) {
                colName = colName.substring(6);
                request.getVars().setSessionVar(colName, colValue);
                if (logger.LEVEL1)
                    logger.print("Session variable '" + colName + "' set to '" + colValue + "'");
            }
        }
    }
}
