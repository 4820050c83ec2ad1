/*
 * Pairs the absolute path of a report file with its compiled report, forming one JasperReportCache
 * entry.
 */
package com.dalneto.mmcomp.reporter.jasper;

import net.sf.jasperreports.engine.JasperReport;

public class JasperReportItem {

    String path;
    JasperReport report;
    
    public JasperReportItem(String path, JasperReport report) {
        this.path = path;
        this.report = report;
    }

}
