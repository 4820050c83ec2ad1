/*
 * Fills a JasperReports report with the rows of an SQL query. Each fill either only counts the
 * report's pages or saves the filled print to a temporary file. prepare checks the licence and
 * stores unresolved configuration parameters. processRecord resolves them for the request and
 * hands them to fillReport, which gets the report through loadReport, runs the query, builds the
 * parameter map and updates a PageCounter kept as a request attribute. That counter is the state
 * shared across records and process instances: fills in one request that use the same fillId see
 * the same counter, so a count-only pass can supply page values to a later full pass.
 */
package com.dalneto.mmcomp.reporter.jasper;

import com.dalneto.mmas.LicenceManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.obsara.cache.CompiledObjectCache;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.SystemContext;
import org.obsara.util.JdbcConnection;
import org.obsara.util.JdbcConnectionException;
import org.obsara.util.XString;

public class JasperFillProcess extends org.obsara.process.Process {

    /**
     * Static, so compiled reports and the capacity are shared by every instance of this class. The
     * capacity starts at 5 and is changed only by a prepare call configured with another value.
     */
    private static CompiledObjectCache cache = new CompiledObjectCache();
    static {
        cache.setCapacity(5);
    }

    private ConfigParameter reportFileParameter;

    private ConfigParameter connectionParameter;

    private ConfigParameter sqlParameter;

    /**
     * Both this and srParamsParameter hold newline-separated "name = expression" lines. The
     * jrparams values become String report parameters; the srparams values name JDBC connections
     * that are passed as parameters.
     */
    private ConfigParameter jrParamsParameter;

    private ConfigParameter srParamsParameter;

    /**
     * The resolved value is embedded in the request attribute key, so fills with equal ids share
     * one page counter.
     */
    private ConfigParameter fillIdParameter;

    /**
     * Resolves either to the word use_default_directory, in any case, or to a path given to
     * request.getRealPath. When unset, no SUBREPORT_DIR parameter is added.
     */
    private ConfigParameter subreportDirParameter;

    /**
     * Resolved to a string; only "true", in any letter case, switches on count-only mode.
     */
    private ConfigParameter countOnlyParameter;

    /**
     * This and totalPageParameter hold the names of the report parameters that receive the
     * counter's start page and total page, not the values themselves.
     */
    private ConfigParameter startPageParameter;

    private ConfigParameter totalPageParameter;

    public void prepare() throws ProcessException {

        // processRecord dereferences the ConfigParameter fields assigned below, so it depends on
        // this method having completed. A missing licence throws before any of them are set.
        if (!LicenceManager.getInstance().isLicenceValid("mor.Reporter", request)) {
            throw new ProcessException(this, "NO_LICENCE_AVAILABLE",
                    new String[] { "mor.Reporter" }, null);
        }

        if (logger.LEVEL1)
            logger.print("Debugging started");

        try {
            int cacheCapacity = processConfig.getParameter("cache-capacity")
                    .intValue(5);
            // Only a non-default value is applied to the shared cache. A configured 5 keeps
            // whatever capacity another instance's prepare already set.
            if (cacheCapacity != 5)
                cache.setCapacity(cacheCapacity);

            this.reportFileParameter = processConfig.getParameter("jrxml");
            this.connectionParameter = processConfig.getParameter("conn");
            this.sqlParameter = processConfig.getParameter("sql");
            this.jrParamsParameter = processConfig.getParameter("jrparams");
            this.srParamsParameter = processConfig.getParameter("srparams");
            this.fillIdParameter = processConfig.getParameter("fillId");
            this.subreportDirParameter = processConfig
                    .getParameter("subreportDir");
            this.countOnlyParameter = processConfig
                    .getParameter("jasperCountOnly");
            this.startPageParameter = processConfig.getParameter("startPage");
            this.totalPageParameter = processConfig.getParameter("totalPage");

        } catch (ConfigParameterException ce) {
            throw new ProcessException(ce);
        }

        if (logger.LEVEL2) {
            logger
                    .print("Jasper parms (before resolving):  \n Report File Name                 : "
                            + reportFileParameter
                            + " \n Connection Name                  : "
                            + connectionParameter
                            + " \n Report SQL Query                 : "
                            + sqlParameter
                            + " \n Fill Id                          : "
                            + fillIdParameter
                            + " \n Subreport Directory              : "
                            + subreportDirParameter
                            + " \n Jasper Count Only                : "
                            + countOnlyParameter
                            + " \n Start Page Number Parameter Name : "
                            + startPageParameter
                            + " \n Total Page Number Parameter Name : "
                            + totalPageParameter
                            + " \n Report Parameters                : "
                            + jrParamsParameter
                            + " \n Sub-Report Connection Parameters : "
                            + srParamsParameter);
        }
    }

    /**
     * Take jrxml, compile it and fill it to a jrprint
     * 
     * @see org.obsara.process.Process#processRecord(org.obsara.process.ProcessRecord)
     */
    public void processRecord(ProcessRecord record) throws ProcessException {

        if (logger.LEVEL2) {
            logger.print("Processing record nr. " + record.getIndex());
        }

        try {

            // The report file, connection name and SQL are resolved without a fallback. Every
            // other parameter falls back to null, which fillReport treats as not configured.
            String jrxmlFileName = reportFileParameter.resolve(request)
                    .stringValue();
            String connName = connectionParameter.resolve(request)
                    .stringValue();
            String sql = sqlParameter.resolve(request).stringValue();
            String fillId = fillIdParameter.resolve(request).stringValue(null);
            String subreportDir = subreportDirParameter.resolve(request)
                    .stringValue(null);
            String jrParams = jrParamsParameter.resolve(request).stringValue(
                    null);
            String srParams = srParamsParameter.resolve(request).stringValue(
                    null);
            String jasperCountOnly = countOnlyParameter.resolve(request)
                    .stringValue(null);
            String startPageName = startPageParameter.resolve(request)
                    .stringValue(null);
            String totalPageName = totalPageParameter.resolve(request)
                    .stringValue(null);

            File jrxmlFile = request.getRealFile(jrxmlFileName,
                    "/WEB-INF/MM-INF/jasper-reports");

            // log values if needed
            if (logger.LEVEL2) {
                logger
                        .print("Jasper parms (after resolving):  \n Report File Name                 : "
                                + jrxmlFileName
                                + " \n Connection Name                  : "
                                + connName
                                + " \n Report SQL Query                 : "
                                + sql
                                + " \n Fill Id                          : "
                                + fillId
                                + " \n Subreport Directory              : "
                                + subreportDir
                                + " \n Jasper Count Only                : "
                                + jasperCountOnly
                                + " \n Start Page Number Parameter Name : "
                                + startPageName
                                + " \n Total Page Number Parameter Name : "
                                + totalPageName
                                + " \n Report Parameters                : "
                                + jrParams
                                + " \n Sub-Report Connection Parameters : "
                                + srParams);
            }
            try {
                // The flag is true only for "true" ignoring case: "TRUE" enables counting, while
                // "yes" or null do not. Every checked failure of the fill is rethrown below as a
                // ProcessException, so callers of processRecord handle one exception type.
                fillReport(record, jrxmlFile, connName, sql, fillId, jrParams,
                        srParams, (jasperCountOnly != null && jasperCountOnly
                                .equalsIgnoreCase("true")), subreportDir,
                        startPageName, totalPageName);

            } catch (EvaluationException e) {
                throw new ProcessException(e);
            } catch (JdbcConnectionException e) {
                throw new ProcessException(e);
            } catch (IOException e) {
                throw new ProcessException(e);
            } catch (SQLException e) {
                throw new ProcessException(e);
            } catch (JRException e) {
                throw new ProcessException(e);
            }

        } catch (ConfigParameterException e) {
            throw new ProcessException(e);
        }
    }

    public void finalizeProcess() throws ProcessException {
    }

    /**
     * A file whose extension is "jasper", in any case, is loaded as an already compiled report and
     * never touches the cache. Any other file is looked up in the static cache keyed by its File.
     * On a miss it is compiled from source and added, so later records and instances reuse it
     * while the cache holds it.
     */
    private JasperReport loadReport(File jrxmlFile) throws JRException {
        JasperReport report = null;
        String ext = XString.after(jrxmlFile.getName(), '.', "");
        if (ext.equalsIgnoreCase("jasper")) {
            report = JasperManager.loadReport(jrxmlFile.getAbsolutePath());
        } else {
            //cache compiled report and use it
            report = (JasperReport) cache.getCompiledObject(jrxmlFile);
            if (report == null) {
                report = JasperCompileManager.compileReport(jrxmlFile
                        .getAbsolutePath());
                cache.addCompiledObject(jrxmlFile, report);
            }
        }
        return report;
    }

    /**
     * Order matters here. The report is loaded before the connection is opened, the query's result
     * set becomes the data source, and the parameter map is complete before the fill starts. The
     * statement is closed only in the finally block, so the result set stays open for the whole
     * fill.
     */
    private void fillReport(ProcessRecord record, File jrxmlFile,
            String connName, String sql, String fillId, String jrParams,
            String srParams, boolean jasperCountOnly, String subreportDir,
            String startPageName, String totalPageName) throws JRException,
            SQLException, JdbcConnectionException, EvaluationException,
            IOException, ProcessException {
        Map<String, Object> params = new HashMap<String, Object>();
        JasperReport report = loadReport(jrxmlFile);

        // The connection is looked up by its configured name. It is also passed to the report
        // under the JasperReports built-in parameter REPORT_CONNECTION, so subreports and report
        // queries can use the same database.
        Connection c = JdbcConnection.getConnection(request, connName);
        Statement s = c.createStatement();
        try {
        ResultSet rs = s.executeQuery(sql);
        JRResultSetDataSource ds = new JRResultSetDataSource(rs);

        // add parameters
        params.put("REPORT_CONNECTION", c);

        // The match on use_default_directory ignores case; any other non-null value goes through
        // getRealPath. The appended separator lets report expressions add a file name directly:
        // for example, "sub" becomes the real path of "sub" followed by "/" on Unix-like systems.
        if (subreportDir != null
                && subreportDir.equalsIgnoreCase("use_default_directory"))
            params.put("SUBREPORT_DIR", request
                    .getRealPath("WEB-INF/MM-INF/jasper-reports")
                    + File.separator);
        else if (subreportDir != null)
            params.put("SUBREPORT_DIR", request.getRealPath(subreportDir)
                    + File.separator);

        //get the symbol resolver
        MMSymbolResolver resolver = request.getSymbolResolver();

        //parse report parameter, parameter is in [name] = [mmas exp] format
        if (jrParams != null) {
            // StringTokenizer returns no empty tokens, so blank lines vanish, and trim removes a
            // carriage return left by Windows line ends. A line "region = expr" yields name
            // "region" and expression "expr". Lines whose name or expression is blank are skipped.
            StringTokenizer jrParamsTokenizer = new StringTokenizer(jrParams,
                    "\n");
            while (jrParamsTokenizer.hasMoreElements()) {
                String jrParam = jrParamsTokenizer.nextToken();
                String paramName = XString.before(jrParam, "=", jrParam).trim();
                String paramValueExp = XString.after(jrParam, "=", jrParam)
                        .trim();
                if (paramName.trim().length() > 0
                        && paramValueExp.trim().length() > 0) {
                    //eval param
                    String paramValue = new Expression(paramValueExp, resolver)
                            .eval();
                    // Values are stored as the String the expression returns. A repeated name
                    // keeps its last value. Because these puts follow the built-ins above, a line
                    // named REPORT_CONNECTION or SUBREPORT_DIR replaces them.
                    params.put(paramName, paramValue);
                    if (logger.LEVEL2)
                        logger.print("Parameter " + paramName + " : "
                                + paramValue);
                }
            }
        }

        //parse sub-report connection parameters, parameter is in [name] = [mmas exp] format
        if (srParams != null) {
            // Same line format as jrparams, but the expression must evaluate to a connection name,
            // and the report receives the connection that name resolves to. These entries are
            // added last, so they override jrparams entries with the same name.
            StringTokenizer subReportParamsTokenizer = new StringTokenizer(
                    srParams, "\n");
            while (subReportParamsTokenizer.hasMoreElements()) {
                String subReportParam = subReportParamsTokenizer.nextToken();
                String paramName = XString.before(subReportParam, "=",
                        subReportParam).trim();
                String paramValueExp = XString.after(subReportParam, "=",
                        subReportParam).trim();
                if (paramName.trim().length() > 0
                        && paramValueExp.trim().length() > 0) {
                    //eval param
                    String paramValue = new Expression(paramValueExp, resolver)
                            .eval();
                    // Opens one further connection per valid line. Any JdbcConnectionException
                    // raised here propagates to processRecord.
                    params.put(paramName, JdbcConnection.getConnection(request,
                            paramValue));
                    if (logger.LEVEL2)
                        logger.print("Sub-Report Connection Parameter "
                                + paramName + " : " + paramValue);
                }
            }
        }

        // A null fillId still forms a key, containing the text "null", so all fills without an id
        // in one request share one counter. The counter is created on first use and stored as a
        // request attribute. That is how later records and other process instances see earlier
        // page counts.
        String pageCounterKey = "Jasper.Fill." + fillId + ".Page.Counter";
        PageCounter counter = (PageCounter) request
                .getAttribute(pageCounterKey);
        if (counter == null) {
            counter = new PageCounter();
            request.setAttribute(pageCounterKey, counter);
        }

        // Count-only mode fills the report entirely in memory and only adds its page total to the
        // counter. No file is written and no path is stored.
        if (jasperCountOnly) {
            // no file will be generated, only page count will be filled
            JasperPrint jp = JasperFillManager
                    .fillReport(report, params, ds);
            counter.addPageCount(jp.getPages().size());
        } else {
            // if user wants to append page count information to the report,
            // we will append those. Otherwise this part will not be executed.
            // OK, we should add total number of pages and start page number now, if any
            if (counter.getFileCount() > 0 && totalPageName != null
                    && startPageName != null) {
                // Page values are added only when the counter reports a nonzero getFileCount and
                // both parameter names are configured. A first or standalone fill therefore gets
                // neither value. Both values are boxed as Integer report parameters.
                params.put(totalPageName, new Integer(counter
                        .getTotalPageCount()));
                params.put(startPageName, new Integer(counter.getStartPage()));
            }

            // here we work on a temporary file, then append jrprint to the total one.
            File tempFile = SystemContext.getTempFileManager().getTempFile(600);

            // The filled print is written to a temporary file rather than to a request output
            // file. Its absolute path is then recorded on the shared counter through
            // storeJrprintFile.
            JasperFillManager.fillReportToFile(report,
                    tempFile.getAbsolutePath(), params, ds);

            // store the file for later use.
            counter.storeJrprintFile(tempFile.getAbsolutePath());
        }
        } finally {
            // Under JDBC rules, closing the statement also closes the result set it produced. The
            // connection itself is not closed in this method.
            s.close();
        }

    }

}
