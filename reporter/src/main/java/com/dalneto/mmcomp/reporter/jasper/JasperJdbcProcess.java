/*
 * Runs an SQL query, fills a JasperReports report with its rows, and exports the result in one of
 * five formats to the output file the request provides, once per processed record. prepare checks
 * the licence and stores unresolved configuration parameters. processRecord resolves them for the
 * request and calls fillAndExport. That method gets the report from loadReport, builds the
 * parameter map, fills the report in memory, and picks an exporter from a one-character output
 * type. Compiled reports are shared with other instances through a static cache unless the source
 * path ends with the $nocache marker.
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
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;

import org.obsara.cache.CompiledObjectCache;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.JdbcConnection;
import org.obsara.util.JdbcConnectionException;
import org.obsara.util.XString;

/**
 * Send a query to a database and call Jasper Report.
 */
public class JasperJdbcProcess extends org.obsara.process.Process {
    /**
     * The output type codes are compared against the char that the outputType parameter resolves
     * to: '1' PDF, '2' text, '3' Excel, '4' CSV, '5' RTF.
     */
    private static final char OUTPUT_PDF = '1';

    private static final char OUTPUT_TEXT = '2';

    private static final char OUTPUT_EXCEL = '3';

    private static final char OUTPUT_CSV = '4';

    private static final char OUTPUT_RTF = '5';

    /**
     * Static, so every instance shares the compiled reports and the capacity. The capacity starts
     * at 5 and is changed only by a prepare configured with another value.
     */
    private static CompiledObjectCache cache = new CompiledObjectCache();
    static {
        cache.setCapacity(5);
    }

    private ConfigParameter reportFileParameter;

    private ConfigParameter connectionParameter;

    private ConfigParameter sqlParameter;

    private ConfigParameter outputTypeParameter;

    private ConfigParameter outputFileNameParameter;

    private ConfigParameter jrParamsParameter;

    /**
     * Both this and jrParamsParameter resolve to newline-separated "name = expression" lines,
     * parsed in fillAndExport.
     */
    private ConfigParameter srParamsParameter;

    /**
     * @throws org.obsara.process.ProcessException
     * @see org.obsara.process.Process#prepare()
     */
    public void prepare() throws ProcessException {
        // check licence
        if (!LicenceManager.getInstance().isLicenceValid("mor.Reporter",
                request)) {
            // Throws before any parameter field is assigned, so processRecord must not run after a
            // failed prepare.
            throw new ProcessException(this, "NO_LICENCE_AVAILABLE",
                    new String[] { "mor.Reporter" }, null);
        }

        if (logger.LEVEL1) {
            logger.print("Debugging started");
        }

        try {

            int cacheCapacity = processConfig.getParameter("cache-capacity")
                    .intValue(5);
            // Applied only when it differs from the default 5, so a configured 5 keeps a capacity
            // that another instance set earlier.
            if (cacheCapacity != 5) {
                cache.setCapacity(cacheCapacity);
            }
            this.reportFileParameter = processConfig.getParameter("jrxml");
            this.connectionParameter = processConfig.getParameter("conn");
            this.sqlParameter = processConfig.getParameter("sql");
            this.outputTypeParameter = processConfig.getParameter("outputType");
            this.outputFileNameParameter = processConfig
                    .getParameter("outputFileName");
            this.jrParamsParameter = processConfig.getParameter("jrparams");
            this.srParamsParameter = processConfig.getParameter("srparams");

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
                            + " \n Output Type                      : "
                            + outputTypeParameter
                            + " \n Output File Name                 : "
                            + outputFileNameParameter
                            + " \n Report Parameters                : "
                            + jrParamsParameter
                            + " \n Sub-Report Connection Parameters : "
                            + srParamsParameter);
        }
    }

    /**
     * Take jrxml, compile and fill it, export it to the selected output type
     * 
     * @see org.obsara.process.Process#processRecord(org.obsara.process.ProcessRecord)
     */
    public void processRecord(ProcessRecord record) throws ProcessException {

        if (logger.LEVEL2) {
            logger.print("Processing record nr. " + record.getIndex());
        }

        try {

            // Resolved for each record against the request. The output file name falls back to an
            // empty string and both parameter lists fall back to null. The report, connection, SQL
            // and output type have no fallback.
            String jrxmlFileName = reportFileParameter.resolve(request)
                    .stringValue();
            String connName = connectionParameter.resolve(request)
                    .stringValue();
            String sql = sqlParameter.resolve(request).stringValue();
            char outputType = outputTypeParameter.resolve(request).charValue();
            String outputFileName = outputFileNameParameter.resolve(request)
                    .stringValue("");
            String jrParams = jrParamsParameter.resolve(request).stringValue(
                    null);
            String srParams = srParamsParameter.resolve(request).stringValue(
                    null);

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
                                + " \n Output Type                      : "
                                + outputType
                                + " \n Output File Name                 : "
                                + outputFileName
                                + " \n Report Parameters                : "
                                + jrParams
                                + " \n Sub-Report Connection Parameters : "
                                + srParams);
            }
            try {
                // Every checked failure of filling or exporting is rethrown as a ProcessException,
                // so callers handle a single exception type.
                fillAndExport(record, jrxmlFile, connName, sql, outputType,
                        outputFileName, jrParams, srParams);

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
     * Three sources, checked in this order: a path ending in $nocache is compiled fresh, a .jasper
     * file is loaded as already compiled, and anything else is compiled once and then served from
     * the static cache keyed by its File.
     */
    private JasperReport loadReport(File jrxmlFile) throws JRException {
        JasperReport report = null;
        String fileName = jrxmlFile.getAbsolutePath();
        // if path provided has $nocache extension, it means that we will not
        // use caching
        if (fileName.endsWith("$nocache")) {
            // For example, ".../sales.jrxml$nocache" compiles ".../sales.jrxml". This check comes
            // before the extension check, so a marked path is always compiled from source and is
            // neither read from nor added to the cache.
            return JasperCompileManager.compileReport(XString.before(fileName,
                    "$nocache"));
        }

        // The extension comparison ignores case, so "REPORT.JASPER" is loaded without compiling
        // and bypasses the cache.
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
     * The filled print stays in memory and is exported directly; no temporary file is involved.
     * SUBREPORT_DIR always points at the default jasper-reports directory. The statement is closed
     * in the finally block after exporting, so the result set stays open for the whole fill.
     */
    private void fillAndExport(ProcessRecord record, File jrxmlFile,
            String connName, String sql, char outputType, String outputFileName,
            String jrParams, String srParams) throws JRException, SQLException,
            JdbcConnectionException, EvaluationException, IOException,
            ProcessException {
        Map<String, Object> params = new HashMap<String, Object>();
        JasperReport report = loadReport(jrxmlFile);

        // The connection is looked up by its configured name and is also handed to the report as
        // the built-in REPORT_CONNECTION parameter below.
        Connection c = JdbcConnection.getConnection(request, connName);
        Statement s = c.createStatement();
        try {
        ResultSet rs = s.executeQuery(sql);
        JRResultSetDataSource ds = new JRResultSetDataSource(rs);

        // add parameters
        params.put("REPORT_CONNECTION", c);
        // Always set, with a trailing separator so report expressions can append a subreport file
        // name directly.
        params.put("SUBREPORT_DIR", request
                .getRealPath("WEB-INF/MM-INF/jasper-reports")
                + File.separator);

        //get the symbol resolver
        MMSymbolResolver resolver = request.getSymbolResolver();

        //parse report parameter, parameter is in [name] = [mmas exp] format
        if (jrParams != null) {
            // Empty lines never appear as tokens, and trim strips a Windows carriage return.
            // "region = expr" yields name "region" and expression "expr". Lines with a blank name
            // or a blank expression are ignored.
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
                    // The expression's String result is stored as the value, and a repeated name
                    // keeps the last one. These entries can replace REPORT_CONNECTION or
                    // SUBREPORT_DIR, which were put first.
                    params.put(paramName, paramValue);
                    if (logger.LEVEL2)
                        logger.print("Parameter " + paramName + " : "
                                + paramValue);
                }
            }
        }

        //parse sub-report connection parameters, parameter is in [name] = [mmas exp] format
        if (srParams != null) {
            // Same format as jrparams, but each expression must yield a connection name, and the
            // connection it names becomes the parameter value. Because these entries are added
            // last, they win over jrparams entries with the same name.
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
                    params.put(paramName, JdbcConnection.getConnection(request,
                            paramValue));
                    if (logger.LEVEL2)
                        logger.print("Sub-Report Connection Parameter "
                                + paramName + " : " + paramValue);
                }
            }
        }

        // The whole report is filled before the output file is requested, so the output file is
        // only requested after a successful fill.
        JasperPrint jp = JasperFillManager.fillReport(report, params, ds);

        File outputFile = request.getOutputFile(outputFileName,
                "application/postscript");

        // At most one branch runs. An outputType matching none of the five constants still fills
        // the report, but nothing is exported.
        if (outputType == OUTPUT_PDF) {
            JasperExportManager.exportReportToPdfFile(jp, outputFile
                    .getAbsolutePath());
        }

        // CSV
        else if (outputType == OUTPUT_CSV) {
            // The CSV and text exports set UTF-8 as their character encoding; the Excel and RTF
            // exports set none and use their exporter's default.
            JRCsvExporter csvExporter = new JRCsvExporter();
            csvExporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
            csvExporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
                    outputFile.getAbsolutePath());
            csvExporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,
                    "utf-8");
            csvExporter.exportReport();
        }

        // Excel
        else if (outputType == OUTPUT_EXCEL) {
            // The Excel export sets only the print and the target file name.
            JExcelApiExporter excelExporter = new JExcelApiExporter();
            excelExporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
            excelExporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
                    outputFile.getAbsolutePath());
            excelExporter.exportReport();
        }

        // Text
        else if (outputType == OUTPUT_TEXT) {
            JRTextExporter textExporter = new JRTextExporter();
            textExporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
            textExporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
                    outputFile.getAbsolutePath());
            // Each character cell is 10 wide and 10 high. These sizes decide how the page layout
            // is mapped onto the text grid, so larger values give fewer columns and rows.
            textExporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH,
                    new Float(10));
            textExporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT,
                    new Float(10));
            textExporter.setParameter(JRExporterParameter.CHARACTER_ENCODING,
                    "utf-8");
            textExporter.exportReport();
        }

        // RTF
        else if (outputType == OUTPUT_RTF) {
            // The RTF export, like the Excel export, sets only the print and the file name.
            JRRtfExporter rtfExporter = new JRRtfExporter();
            rtfExporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
            rtfExporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME,
                    outputFile.getAbsolutePath());
            rtfExporter.exportReport();
        }
        } finally {
            // Closing the statement also closes its result set under JDBC rules. The connection is
            // not closed in this method.
            s.close();
        }
    }
}
