/*
 * Drives the Jasper processes through ReporterFixture against the ITEM table. The tests compile
 * items.jrxml, fill and export it by output type code, fill twice under one fill id and merge, and
 * print a fill. Fill, merge and print processes share results only through the request they are
 * given, so the request created for the first fill is set into each later process. Every check
 * reads the produced file, through pdfText, as CSV text, or as the single job file in the print
 * folder.
 */
package com.dalneto.mmcomp.reporter.jasper;

import static com.dalneto.mmcomp.reporter.ReporterFixture.behindCheck;
import static com.dalneto.mmcomp.reporter.ReporterFixture.pdfText;
import static com.dalneto.mmcomp.reporter.ReporterFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.stub.print.StandInPrintService;

import com.dalneto.mmcomp.reporter.ReporterFixture;

/**
 * The Jasper processes behind their mor.Reporter check, with JasperReports 4.0.2 over the
 * jdbcConnection testdb (ReporterFixture): items.jrxml compiled, filled and exported, and two fills
 * merged.
 */
public class JasperProcessesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Output type '1' yields the PDF and '4' the CSV checked below; the null srParamsParameter
     * becomes a ConfigParameter holding null.
     */
    private JasperJdbcProcess jdbc(char outputType, File out) throws Exception {
        return behindCheck(new JasperJdbcProcess(),
                "reportFileParameter", "items.jrxml",
                "connectionParameter", "testdb",
                "sqlParameter", "SELECT ID, NAME, PRICE FROM ITEM ORDER BY ID",
                "outputTypeParameter", String.valueOf(outputType),
                "outputFileNameParameter", out.getAbsolutePath(),
                "jrParamsParameter", "TITLE = 'All items'",
                "srParamsParameter", null);
    }

    /**
     * With a null request the process keeps the new DummyRequest from behindCheck; otherwise the
     * given request replaces it, so both fills under fill id "two" end up in one request.
     */
    private JasperFillProcess fill(ObsaRaRequest request, String sql, String title) throws Exception {
        JasperFillProcess process = behindCheck(new JasperFillProcess(),
                "reportFileParameter", "items.jrxml",
                "connectionParameter", "testdb",
                "sqlParameter", sql,
                "jrParamsParameter", "TITLE = '" + title + "'",
                "srParamsParameter", null,
                "fillIdParameter", "two",
                "subreportDirParameter", null,
                "countOnlyParameter", null,
                "startPageParameter", null,
                "totalPageParameter", null);
        if (request != null)
            ReporterFixture.set(process, "request", request);
        return process;
    }

    @Test
    public void compilerWritesTheCompiledReport() throws Exception {
        File jasper = new File(tmp.getRoot(), "items.jasper");
        // JasperCompiler gets only the jrxml source and the output path.
        run(behindCheck(new JasperCompiler(),
                "jrxmlParameter", "items.jrxml",
                "outputFileParameter", jasper.getAbsolutePath()));

        JasperReport report = (JasperReport) JRLoader.loadObject(jasper);
        assertEquals("items", report.getName());
        assertEquals(3, report.getFields().length);
    }

    @Test
    public void jdbcProcessFillsFromTheDatabaseAndExportsPdfAndCsv() throws Exception {
        File pdf = new File(tmp.getRoot(), "items.pdf");
        run(jdbc('1', pdf));
        String text = pdfText(pdf);
        // (?s) lets \s match line breaks; the single page ends with the form feed that pdftotext
        // writes after each page.
        assertTrue(text, text.matches("(?s)\\s*All items\\s+1\\s+Apple\\s+1\\.20\\s+2\\s+Banana\\s+0\\.35\\s+3\\s+Cherry\\s+4\\.80\\s*\f"));

        File csv = new File(tmp.getRoot(), "items.csv");
        run(jdbc('4', csv));
        // The title row fills the first of three columns and leaves two empty; the item rows
        // follow in ID order.
        assertEquals("All items,,\n1,Apple,1.20\n2,Banana,0.35\n3,Cherry,4.80\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void twoFillsAreMergedIntoOnePdf() throws Exception {
        // First fill, for items under 2.00: Apple at 1.20 and Banana at 0.35.
        JasperFillProcess cheap = fill(null, "SELECT ID, NAME, PRICE FROM ITEM WHERE PRICE < 2 ORDER BY ID", "Under 2.00");
        // This request carries the first fill to the second fill process and to the merge.
        ObsaRaRequest request = (ObsaRaRequest) ReporterFixture.get(cheap, "request");
        run(cheap);
        // Second fill, for Cherry at 4.80, under the same fill id.
        run(fill(request, "SELECT ID, NAME, PRICE FROM ITEM WHERE PRICE >= 2 ORDER BY ID", "From 2.00"));

        File pdf = new File(tmp.getRoot(), "merged.pdf");
        // The merge process takes field names without the Parameter suffix; output type "1" gives
        // a PDF, as in the jdbc test.
        JasperMergeProcess merge = behindCheck(new JasperMergeProcess(),
                "outputFileName", pdf.getAbsolutePath(), "fillId", "two", "outputType", "1");
        ReporterFixture.set(merge, "request", request);
        run(merge);

        String text = pdfText(pdf);
        // Two pages in fill order, each ended by a form feed.
        assertTrue(text, text.matches("(?s)\\s*Under 2\\.00\\s+1\\s+Apple\\s+1\\.20\\s+2\\s+Banana\\s+0\\.35\\s*\f"
                + "\\s*From 2\\.00\\s+3\\s+Cherry\\s+4\\.80\\s*\f"));
        // the fills of the id are used up by the merge
        assertNull(request.getAttribute("Jasper.Fill.two.Page.Counter"));
    }

    @Test
    public void printProcessSendsTheFirstFillToThePrinter() throws Exception {
        File folder = tmp.newFolder("printer");
        // The property stays set for the rest of the JVM; the test later expects exactly one job
        // file in this folder.
        System.setProperty("print.stub.dir", folder.getPath());
        JasperFillProcess cheap = fill(null, "SELECT ID, NAME, PRICE FROM ITEM WHERE PRICE < 2 ORDER BY ID", "Under 2.00");
        ObsaRaRequest request = (ObsaRaRequest) ReporterFixture.get(cheap, "request");
        run(cheap);

        // the printer id is the index of the stand-in printer among the print services
        PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
        // Finds the index of the service named StandInPrintService.NAME; if it is third, printerId
        // becomes "2". If no service has that name, the loop runs past the array and throws.
        int id = 0;
        while (!services[id].getName().equals(StandInPrintService.NAME))
            id++;
        // Every print attribute passed as null becomes a ConfigParameter holding null.
        JasperPrintProcess print = behindCheck(new JasperPrintProcess(),
                "fillId", "two", "printerId", String.valueOf(id), "destUri", null,
                "copies", null, "jobName", "Items", "requestingUserName", null, "sides", null,
                "mediaSizeName", null, "orientationRequested", null, "pageRanges", null,
                "sheetCollate", null, "chromaticity", null);
        ReporterFixture.set(print, "request", request);
        run(print);

        // One print job means one file, whose content must start with the PostScript header %!PS.
        File[] jobs = folder.listFiles();
        assertEquals(1, jobs.length);
        // ISO-8859-1 maps each byte to one char, so binary content decodes without loss.
        String ps = new String(Files.readAllBytes(jobs[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(ps.startsWith("%!PS"));
        // Printing, like merging, leaves no page counter for fill id two in the request.
        assertNull(request.getAttribute("Jasper.Fill.two.Page.Counter"));
    }
}
