/*
 * Keeps compiled Jasper reports keyed by absolute file path, in insertion order. A report file is
 * compiled the first time it is requested, and the oldest entry is dropped when the list grows
 * past capacity. getJasperReport first looks up without its own lock, then repeats the lookup and
 * compiles inside synchronized(this); findReport scans the list linearly.
 */
package com.dalneto.mmcomp.reporter.jasper;

import java.io.File;
import java.util.LinkedList;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

public class JasperReportCache {

    private LinkedList reportItems = new LinkedList();
    
    private int capacity;
    
    
    public JasperReportCache() {
        this(5);
    }
    
    public JasperReportCache(int capacity) {
        this.capacity = capacity;
        this.reportItems = new LinkedList();
    }
    
    
    public JasperReport getJasperReport(File reportFile) throws Exception {
        String path = reportFile.getAbsolutePath();

        
        JasperReport report = null;
        // The lookup is repeated under the lock, so two threads missing the same path compile
        // and store it once.
        report = findReport(path);
        if(report == null) {
            synchronized(this) {
                report = findReport(path);
                if(report != null)
                    return report;
                // Eviction follows insertion order, not last use: with capacity 5 the list reaches
                // six entries, and each later compile drops the earliest one added.
                if(this.reportItems.size() > capacity)
                    this.reportItems.removeFirst();
    
                report = JasperCompileManager.compileReport(reportFile.getAbsolutePath());
                this.reportItems.addLast(new JasperReportItem(path, report));
            }
        }
        return report;
    }
    
    private synchronized JasperReport findReport(String path) {
        for(int i = 0; i < reportItems.size(); i++) {
            JasperReportItem item = (JasperReportItem)reportItems.get(i);
            if(path.equals(item.path))
                return item.report;
        }
        return null;
    }
    
    /**
     * Drops all compiled reports by replacing the list; the capacity is kept.
     */
    public void clear() {
        this.reportItems = new LinkedList();
    }
    
}
