/*
 * Merges the jrprint files recorded for one fill into a single export in PDF, text, Excel, CSV or
 * RTF. prepare checks the Reporter licence, applies the cache-capacity setting and reads the
 * unresolved outputFileName, fillId and outputType parameters. processRecord resolves those
 * parameters against the request for each record. It then loads every jrprint file listed by the
 * PageCounter that the request holds under the fill's key and passes the whole list to export. The
 * counter attribute is removed only after export returns.
 */
package com.dalneto.mmcomp.reporter.jasper;

import com.dalneto.mmas.LicenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.obsara.cache.CompiledObjectCache;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

/**
 * 
 * <p>
 * Uses JasperReports to merge jrprint Files and export them to 
 * Pdf, Text, Excel, Csv or Rtf.
 * </p>
 *
 */
public class JasperMergeProcess extends org.obsara.process.Process {
    
    /**
     * Output type codes compared with the character resolved from outputType; any other character
     * matches no branch in export, so no exporter runs and no file is written.
     */
    private final static char PDF_TYPE = '1';

    private final static char TEXT_TYPE = '2';

    private final static char EXCEL_TYPE = '3';

    private final static char CSV_TYPE = '4';

    private final static char RTF_TYPE = '5';
    
    /**
     * Static and shared by every instance of this class, so a cache-capacity set by one
     * configuration also applies to instances prepared with another.
     */
    private static CompiledObjectCache cache = new CompiledObjectCache();

    static {
        cache.setCapacity(5);
    }
    
    private ConfigParameter outputFileName;
    private ConfigParameter fillId;
    private ConfigParameter outputType;
    
    /**
     * Must run before processRecord, which dereferences the three parameters read here; without a
     * valid licence it throws before any parameter is read.
     */
    public void prepare() throws ProcessException {
        if (!LicenceManager.getInstance().isLicenceValid("mor.Reporter", request))
            throw new ProcessException(this, "NO_LICENCE_AVAILABLE", new String[]{"mor.Reporter"}, null);
       
        if(logger.LEVEL1)
            logger.print("Debugging started");   
        
        try {
            // The default of 5 matches the static initializer, so setCapacity is only called for a
            // different configured value.
            int cacheSize = processConfig.getParameter("cache-capacity").intValue(5);
            if (cacheSize != 5)
                cache.setCapacity(cacheSize);
            
            outputFileName = processConfig.getParameter("outputFileName");
            fillId = processConfig.getParameter("fillId");
            outputType = processConfig.getParameter("outputType");
        } catch (ConfigParameterException e) {
            throw new ProcessException(e);
        }
        
        if(logger.LEVEL2)
            logger.print("Jasper parms (before resolving):  \n" +
                    " Fill Id              : " + fillId + " \n" +
                    " Output File Name     : " + outputFileName + " \n" +
                    " Output Type          : " + outputType);
    }

    public void processRecord(ProcessRecord record) throws ProcessException {
        if(logger.LEVEL2)
            logger.print("Processing record nr. " + record.getIndex());
        
        try {
            // Parameters are resolved per record, so scripted values can give each record its own
            // file name, fill and type; the file name and fill id fall back to an empty string.
            String fileName = outputFileName.resolve(request).stringValue("");
            String fillId = this.fillId.resolve(request).stringValue("");
            char outputType = this.outputType.resolve(request).charValue();
            
            if(logger.LEVEL2)
                logger.print("Jasper parms (after resolving):  \n" +
                        " Fill Id              : " + fillId + " \n" +
                        " Output File Name     : " + fileName + " \n" +
                        " Output Type          : " + outputType);
            
            try {
                // Must match the key under which the fill stored its PageCounter, e.g. fillId "A"
                // gives "Jasper.Fill.A.Page.Counter"; with no such attribute pcounter is null and
                // getJrprintFiles throws NullPointerException.
                String pageCountKey = "Jasper.Fill." + fillId + ".Page.Counter";
                PageCounter pcounter = (PageCounter)request.getAttribute(pageCountKey);
                String[] jrprintFiles = pcounter.getJrprintFiles();
                
                List printList = new ArrayList();
                // Prints are loaded in the order the files were stored, and that order becomes the
                // document order of the merged output.
                for (int i = 0; i < jrprintFiles.length; i++) {
                    Object print = JRLoader.loadObjectFromLocation(jrprintFiles[i]);
                    printList.add(print);
                }
                
                export(printList, fileName, outputType);
                
                // Reached only when export returns normally; a JRException from loading or
                // exporting skips it and leaves the counter in the request.
                request.removeAttribute(pageCountKey);
            } catch (JRException e1) {
                throw new ProcessException(e1);
            }

        } catch (ConfigParameterException e) {
            throw new ProcessException(e);
        }
    }

    public void finalizeProcess() throws ProcessException {
    }
    
    /**
     * Every branch hands the whole list to its exporter as JASPER_PRINT_LIST, so all documents end
     * up concatenated in one file at the path obtained from the request.
     */
    private void export(List jasperPrints, String outputFileName, char type) throws JRException {
        
        // The same content type argument, application/postscript, is passed for every output type.
        File outputFile = request.getOutputFile(outputFileName, "application/postscript");
        if (type == PDF_TYPE) {
            JRPdfExporter pdfExporter = new JRPdfExporter();
            pdfExporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
            pdfExporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile.getAbsolutePath());
            
            // Batch mode bookmarks add one PDF bookmark for each document in the list.
            pdfExporter.setParameter(JRPdfExporterParameter.IS_CREATING_BATCH_MODE_BOOKMARKS, Boolean.TRUE);
            pdfExporter.exportReport();
        } else if (type == TEXT_TYPE) {
            JRTextExporter textExporter = new JRTextExporter();
            textExporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
            textExporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile.getAbsolutePath());
            // The text exporter maps the layout onto a character grid in which each character cell
            // is 10 by 10 pixels, and the output is written as UTF-8.
            textExporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Float(10));
            textExporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Float(10));
            textExporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "utf-8");
            textExporter.exportReport();
        } else if (type == EXCEL_TYPE) {
            JExcelApiExporter exporter = new JExcelApiExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile.getAbsolutePath());
            exporter.exportReport();
        } else if (type == CSV_TYPE) {
            JRCsvExporter exporter = new JRCsvExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile.getAbsolutePath());
            exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "utf-8");
            exporter.exportReport();
        } else if (type == RTF_TYPE) {
            JRRtfExporter exporter = new JRRtfExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outputFile.getAbsolutePath());
            exporter.exportReport();
        }
    }
}
