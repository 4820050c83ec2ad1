/*
 * Sends the first jrprint file of a fill to a printer through the Java Print Service, or to a file
 * when a destination URI is given. prepare checks the licence, reads the unresolved parameters and
 * records which ones carry scripts, so that resolved values are logged only when they can differ.
 * processRecord resolves every parameter per record and maps the Sides, Orientation, SheetCollate
 * and Chromaticity codes to attribute names. It serialises them with PRASerializer into a
 * PrintJob, and sendJob then picks the print service and runs JRPrintServiceExporter. The fill's
 * PageCounter attribute is removed after the job has been sent.
 */
package com.dalneto.mmcomp.reporter.jasper;

import com.dalneto.mmas.LicenceManager;
import com.dalneto.mmcomp.reporter.client.PRASerializer;
import com.dalneto.mmcomp.reporter.client.PrintJob;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Destination;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

import org.apache.commons.httpclient.URIException;
import org.obsara.cache.CompiledObjectCache;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.XString;

/**
 * 
 * <p>
 * Uses JasperReports to send a filled jrprint File to a 
 * Printer or to a destination file.
 * </p>
 *
 */
public class JasperPrintProcess extends org.obsara.process.Process {
    
    /**
     * Static and shared by every instance of this class; a capacity configured by one instance
     * applies to all of them.
     */
    private static CompiledObjectCache cache = new CompiledObjectCache();

    static {
        cache.setCapacity(5);
    }
    
    private ConfigParameter fillId;
    private ConfigParameter printerId;
    private ConfigParameter destUri;
    private ConfigParameter copies;
    private ConfigParameter jobName;
    private ConfigParameter requestingUserName;
    private ConfigParameter sides;
    private ConfigParameter mediaSizeName;
    private ConfigParameter orientationRequested;
    private ConfigParameter pageRanges;
    private ConfigParameter sheetCollate;
    private ConfigParameter chromaticity;
    
    /**
     * Set in prepare from hasMScript; these flags only decide whether processRecord logs the
     * values after resolving.
     */
    boolean fillOrPrinterScripted;
    boolean destUriScripted;
    boolean praScripted;
    
    public void prepare() throws ProcessException {
        if (!LicenceManager.getInstance().isLicenceValid("mor.Reporter", request))
            throw new ProcessException(this, "NO_LICENCE_AVAILABLE", new String[]{"mor.Reporter"}, null);
       
        if(logger.LEVEL1)
            logger.print("Debugging started");   
        
        try {
            // setCapacity is only called when the configured value differs from the default of 5
            // used by the static initializer.
            int cacheSize = processConfig.getParameter("cache-capacity").intValue(5);
            if (cacheSize != 5)
                cache.setCapacity(cacheSize);
            
            fillId = processConfig.getParameter("fillId");
            printerId = processConfig.getParameter("printerId");
        
            if(logger.LEVEL2)
                logger.print("JasperPrint params (before resolving):  \n" +
                        " Fill Id              : " + fillId + " \n" +
                        " Printer Id           : " + printerId);
            
            fillOrPrinterScripted = printerId.hasMScript() || fillId.hasMScript();
            
            destUri = processConfig.getParameter("destURI");
            if(logger.LEVEL2)
                logger.print("Print to File (before resolving):  \n" +
                        " Destination Folder (as URI) : " + destUri);
            destUriScripted = destUri.hasMScript();
            
            copies = processConfig.getParameter("Copies");
            jobName = processConfig.getParameter("JobName");
            requestingUserName = processConfig.getParameter("RequestingUserName");
            sides = processConfig.getParameter("Sides");
            mediaSizeName = processConfig.getParameter("MediaSizeName");
            orientationRequested = processConfig.getParameter("OrientationRequested");
            pageRanges = processConfig.getParameter("PageRanges");
            sheetCollate = processConfig.getParameter("SheetCollate"); 
            chromaticity = processConfig.getParameter("Chromaticity");
            
            if(logger.LEVEL2)
                logger.print("PRA Properties (before resolve):  \n" +
                        " Copies               : " + copies + " \n" +
                        " Job Name             : " + jobName + " \n" +
                        " Requesting User Name : " + requestingUserName + " \n" +
                        " Sides                : " + sides + " \n" +
                        " Media Size Name      : " + mediaSizeName + " \n" +
                        " Orientation          : " + orientationRequested + " \n" +
                        " Page Ranges          : " + pageRanges + " \n" +
                        " Sheet Collate        : " + sheetCollate + " \n" +
                        " Chromaticity         : " + chromaticity);
            
            // Also covers destUri, so a scripted destination triggers the after-resolve PRA log as
            // well.
            praScripted = copies.hasMScript() || jobName.hasMScript() || requestingUserName.hasMScript()
                    || sides.hasMScript() || orientationRequested.hasMScript() ||
                    pageRanges.hasMScript() || sheetCollate.hasMScript() || chromaticity.hasMScript()
                    || destUri.hasMScript();
        } catch (ConfigParameterException e) {
            throw new ProcessException(e);
        }
    }

    public void processRecord(ProcessRecord record) throws ProcessException {
        if(logger.LEVEL2)
            logger.print("Processing record nr. " + record.getIndex());
        
        try {
            // The printer id is resolved without a default, while the fill id falls back to an
            // empty string.
            String sPrinterId = printerId.resolve(request).stringValue();
            String fillId = this.fillId.resolve(request).stringValue("");
            
            if(logger.LEVEL2 && fillOrPrinterScripted)
                logger.print("JasperPrint params (after resolving):  \n" +
                        " Fill Id              : " + fillId + " \n" +
                        " Printer Id           : " + sPrinterId);
            
            // Null when no destination is configured; sendJob then prints instead of adding a file
            // Destination.
            String destUri = this.destUri.resolve(request).stringValue(null);
            
            if(logger.LEVEL2 && destUriScripted)
                logger.print("Print to File (after resolving):  \n" +
                        " Destination Folder (as URI) : " + destUri);
            
            // Unset print attributes resolve to null; null values skip the mappings below and
            // reach the serializer as null.
            String copies = this.copies.resolve(request).stringValue(null);
            String jobName = this.jobName.resolve(request).stringValue(null);
            String requestingUserName = this.requestingUserName.resolve(request).stringValue(null);
            String sides = this.sides.resolve(request).stringValue(null);
            String mediaSizeName = this.mediaSizeName.resolve(request).stringValue(null);
            String orientationRequested = this.orientationRequested.resolve(request).stringValue(null);
            String pageRanges = this.pageRanges.resolve(request).stringValue(null);
            String sheetCollate = this.sheetCollate.resolve(request).stringValue(null);
            String chromaticity = this.chromaticity.resolve(request).stringValue(null);
            
            // Only the first character is checked: "2" gives TWO_SIDED_LONG_EDGE, "3" gives
            // TWO_SIDED_SHORT_EDGE, and any other non-null value, such as "1" or "x", gives
            // ONE_SIDED.
            if (sides != null) {
                if (sides.startsWith("2"))
                    sides = "TWO_SIDED_LONG_EDGE";
                else if (sides.startsWith("3"))
                    sides = "TWO_SIDED_SHORT_EDGE";
                else
                    sides = "ONE_SIDED";
            }

            // Also checked by first character: "1" gives LANDSCAPE, "3" REVERSE_LANDSCAPE, "4"
            // REVERSE_PORTRAIT, and "2" or anything else PORTRAIT; "10" still maps to LANDSCAPE.
            if (orientationRequested != null) {
                if (orientationRequested.startsWith("1"))
                    orientationRequested = "LANDSCAPE";
                else if (orientationRequested.startsWith("3"))
                    orientationRequested = "REVERSE_LANDSCAPE";
                else if (orientationRequested.startsWith("4"))
                    orientationRequested = "REVERSE_PORTRAIT";
                else
                    orientationRequested = "PORTRAIT";
            }

            // Only "false", in any case, turns collation off; values such as "no" or "0" still
            // give COLLATED.
            if (sheetCollate != null) {
                if (sheetCollate.equalsIgnoreCase("false"))
                    sheetCollate = "UNCOLLATED";
                else
                    sheetCollate = "COLLATED";
            }

            // Any value starting with "1" means COLOR; every other non-null value means
            // MONOCHROME.
            if (chromaticity != null) {
                if (chromaticity.startsWith("1"))
                    chromaticity = "COLOR";
                else
                    chromaticity = "MONOCHROME";
            }
            
            if(logger.LEVEL2 && praScripted)
                logger.print("PRA Properties (after resolve):  \n" +
                        " Copies               : " + copies + " \n" +
                        " Job Name             : " + jobName + " \n" +
                        " Requesting User Name : " + requestingUserName + " \n" +
                        " Sides                : " + sides + " \n" +
                        " Media Size Name      : " + mediaSizeName + " \n" +
                        " Orientation          : " + orientationRequested + " \n" +
                        " Page Ranges          : " + pageRanges + " \n" +
                        " Sheet Collate        : " + sheetCollate + " \n" +
                        " Chromaticity         : " + chromaticity);

            // The serializer uses the request language, and the same language is set on the
            // PrintJob below.
            PRASerializer pra = new PRASerializer(request.getLanguage());

            pra.add("Copies", copies);
            pra.add("JobName", jobName);
            pra.add("RequestingUserName", requestingUserName);
            pra.add("Sides", sides);
            pra.add("MediaSizeName", mediaSizeName);
            pra.add("OrientationRequested", orientationRequested);
            pra.add("PageRanges", pageRanges);
            pra.add("SheetCollate", sheetCollate);
            pra.add("Chromaticity", chromaticity);

            PrintJob pj = new PrintJob();
            pj.setLanguage(request.getLanguage());

            // printerId is always a number (default printer is -1).
            int printerId = -1;
            try {
                // Any exception from extracting or parsing the id becomes INVALID_PRINTER_ID with
                // the raw id as argument. In sendJob, -1 selects the default service, -2 the print
                // dialog, and other values index the service list.
                printerId = Integer.parseInt(XString.before(sPrinterId, '.'));
            } catch (Exception e) {
                throw new ProcessException(this, "INVALID_PRINTER_ID", new String[]{sPrinterId}, null);
            }
            pj.setPrinterId(printerId);

            String pageCountKey = "Jasper.Fill." + fillId + ".Page.Counter";
            // Uses the same key form as the merge process; a missing counter leaves pcounter null,
            // and getJrprintFiles then throws NullPointerException.
            PageCounter pcounter = (PageCounter)request.getAttribute(pageCountKey);
            String[] jrprintFiles = pcounter.getJrprintFiles();
            
            // Only the first stored jrprint file is printed; an empty file list throws
            // ArrayIndexOutOfBoundsException.
            pj.setFileName(jrprintFiles[0]);
            
            pj.setPraString(pra.toString());
            
            sendJob(pj, destUri);
            
            // Runs only when sendJob returns normally; any exception thrown earlier leaves the
            // counter in the request.
            request.removeAttribute(pageCountKey);

        } catch (ConfigParameterException e) {
            throw new ProcessException(e);
        } catch (JRException e) {
            // Export failures are reported to the caller; the page counter is left in the request.
            throw new ProcessException(e);
        } catch (URISyntaxException e) {
            // URI and encoding errors are printed and swallowed. All of them arise before
            // exportReport runs, so processRecord returns normally with no job sent and the
            // counter still present.
            e.printStackTrace();
        } catch (URIException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void finalizeProcess() throws ProcessException {
        
    }
    
    /**
     * Combines the job's attribute set with an optional file Destination, chooses the print
     * service from the numeric printer id, and runs JRPrintServiceExporter on the job's jrprint
     * file.
     */
    private void sendJob(PrintJob job, String destUri) throws JRException, URISyntaxException, URIException, 
        UnsupportedEncodingException, ProcessException {
        // set destFile to PrintRequestAttribute set, if avaliable
        PrintRequestAttributeSet prset = job.getAttributeSet();
        int printerId = job.getPrinterId();

        // is it a print to file request ?
        if (destUri != null) {
            URI destURI = null;
            
            // toUri turns the configured value into a file URI string; if the result is malformed,
            // URISyntaxException propagates to processRecord.
            destURI = new URI(toUri(destUri));

            Destination dest = new Destination(destURI);
            // With a Destination in the request set, the print service writes its output to that
            // URI instead of a printer.
            prset.add(dest);
        }

        // create default doc flavor ( for now: autosense)
        DocFlavor docflavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

        // create empty print service attribute set ( for now: empty )
        PrintServiceAttributeSet printServiceattribset = new HashPrintServiceAttributeSet();

        // get selected print service ( null if default service must be used)
        PrintService pservice = null;
        // When no default service exists, lookupDefaultPrintService returns null, so the print
        // dialog branch below is taken.
        if (printerId == -1) {
            pservice = PrintServiceLookup.lookupDefaultPrintService();
        } else if (printerId == -2) {
            pservice = null; // dialog selection will be used
        } else {
            // The id is a position in the service list returned for AUTOSENSE; an id at or beyond
            // its length, or below -2, throws ArrayIndexOutOfBoundsException.
            PrintService psarray[] = PrintServiceLookup.lookupPrintServices(docflavor, null);
            pservice = psarray[printerId];
        }

        // create Jasper Print Service Exporter
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();

        // set the exported object - the filled jrprint file
        exporter.setParameter(JRExporterParameter.INPUT_FILE_NAME, job.getFileName());

        // set PRA and PSA
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, prset);
        exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, printServiceattribset);
        // The page setup dialog is always off; only the print dialog depends on whether a service
        // was chosen.
        exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);

        // either display selected printer or open printer dialog
        if (pservice != null) {
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, pservice);
            exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
        } else {
            exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.TRUE);
        }

        // finally export to print service (spooler)
        exporter.exportReport();
    }
    
    private String toUri(String destUri) throws ProcessException {
        // Values already in file: form are only encoded, UNC paths get a file scheme; anything else
        // is treated as a name for a local output file.
        if (!destUri.startsWith("file:") && !destUri.startsWith("//") && !destUri.startsWith("\\\\")) {
            // relative destinations are resolved to a local output file
            String filePath = request.getOutputFile(destUri, destUri).getAbsolutePath();
            filePath = encodeUri(filePath);
            return "file:///" + filePath;
        } else if (destUri.startsWith("file:")) {
            return encodeUri(destUri);
        } else {
            return "file://" + encodeUri(destUri);
        }
    }
    
    private String encodeUri(String uri) {
        // Only two rewrites happen: each space becomes %20 and each single backslash, matched by
        // the regex, becomes a forward slash; all other characters pass through unchanged.
        return uri.replaceAll(" ", "%20").replaceAll("\\\\", "/");
    }
}
