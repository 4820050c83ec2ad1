/*
 * Checks PDF rendering, printing and print queuing of the reporter page, and the licence errors of
 * the licensed report jobs. Text replies go through TestWebApp, while getBytes fetches binary
 * bodies with the JDK HttpClient as byte arrays. PDFs are turned back into text with the external
 * pdftotext tool. The print test sets the system property print.stub.dir to a fresh folder before
 * posting, then reads the job file found there. The printer id is taken from the printer list on
 * /reporter.
 */
package com.dalneto.mmcomp.reporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;
import org.obsara.util.Encryption;

/**
 * Reports and printing of module reporter in the running web application (config/reporter.xml,
 * page /reporter), tried as a new user without any licence. The printer is the stand-in of stubs/,
 * whose folder is set here with the system property print.stub.dir.
 */
public class ReporterWebTest {

    private static TestWebApp.Reply command(String cmd, String file, String printerId) throws Exception {
        // Posts cmd from /reporter with the input file and the printer id as form fields.
        return TestWebApp.get().browser().command("/reporter", cmd, "file", file, "printerId", printerId);
    }

    private static HttpResponse<byte[]> getBytes(String path) throws Exception {
        // The body is read as a byte array, so PDF and PostScript bytes are compared exactly as
        // sent.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestWebApp.get().url(path))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The text of a PDF, pages separated by form feeds (pdftotext of poppler-utils). */
    private static String pdfText(byte[] pdf) throws Exception {
        File f = File.createTempFile("report", ".pdf");
        Files.write(f.toPath(), pdf);
        // Needs pdftotext on the PATH. The output is read to the end before waitFor, so a full
        // pipe cannot block the process.
        Process p = new ProcessBuilder("pdftotext", f.getPath(), "-").start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        f.delete();
        return text;
    }

    /** The id of the stand-in printer in the printer list of /reporter. */
    private static String standInPrinterId() throws Exception {
        String page = TestWebApp.get().get("/reporter.mmpage").body;
        // The id is the digits of the cell just before the name cell; the first matching row wins.
        Matcher m = Pattern.compile("<td>(\\d+)</td><td class=\"name\">Stand-in printer</td>").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    private static boolean startsWith(byte[] data, String prefix) {
        // ISO-8859-1 maps each byte to one char, so this compares raw bytes. Math.min keeps a body
        // shorter than the prefix from being read past its end.
        return new String(data, 0, Math.min(data.length, prefix.length()), StandardCharsets.ISO_8859_1).equals(prefix);
    }

    @Test
    public void fopServiceRendersATwoPageFoAsPdf() throws Exception {
        HttpResponse<byte[]> reply = getBytes("/FopService.doms?foFile=WEB-INF/MM-INF/reports/twopages");
        assertEquals(200, reply.statusCode());
        assertEquals("application/pdf", reply.headers().firstValue("Content-Type").orElse(""));
        String text = pdfText(reply.body());
        // (?s) lets the dot cross line breaks. Each page must end with a form feed, and only
        // whitespace may follow the last one.
        assertTrue(text, text.matches("(?s)ObsaRa report, first page.*\f.*ObsaRa report, second page.*\f\\s*"));
        // The limit -1 keeps the trailing empty piece, so the number of pieces minus one counts
        // the form feeds. For example, page, form feed, page, form feed splits into three pieces,
        // the last one empty, which gives 2.
        assertEquals(text, 2, text.split("\f", -1).length - 1);
    }

    @Test
    public void printerListShowsTheStandInPrinter() throws Exception {
        String page = TestWebApp.get().get("/reporter.mmpage").body;
        assertTrue(page, page.contains("<td class=\"name\">Stand-in printer</td><td>true</td>"));
    }

    @Test
    public void printProcessSendsThePdfAsPostScriptToThePrinter() throws Exception {
        // A fresh folder named by nanoTime beside the web root keeps jobs from earlier runs out of
        // the count below.
        File folder = new File(TestWebApp.get().root().getParentFile(), "printer-" + System.nanoTime());
        System.setProperty("print.stub.dir", folder.getPath());
        TestWebApp.Reply reply = command("print", "WEB-INF/MM-INF/reports/sample.pdf", standInPrinterId());
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.toString(), reply.body.contains("<h1>Reports and printing</h1>"));
        File[] jobs = folder.listFiles();
        // Exactly one job file must appear, written as PostScript with two pages.
        assertEquals(Arrays.toString(jobs), 1, jobs.length);
        assertTrue(jobs[0].getName().endsWith(".ps"));
        String ps = new String(Files.readAllBytes(jobs[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(ps.startsWith("%!PS-Adobe"));
        assertTrue(ps.contains("%%Pages: 2"));
    }

    @Test
    public void queuedJobComesBackThroughTemporaryFileStreamService() throws Exception {
        File temp = new File(TestWebApp.get().root(), "WEB-INF/MM-INF/~tempfiles");
        // Names already in ~tempfiles are recorded first, so only a file created by this command
        // counts. A missing folder counts as empty.
        Set<String> before = new HashSet<>(Arrays.asList(temp.exists() ? temp.list() : new String[0]));
        TestWebApp.Reply reply = command("queue", "WEB-INF/MM-INF/reports/sample.pdf", "-1");
        assertTrue(reply.toString(), reply.body.contains("<h1>Reports and printing</h1>"));
        File queued = null;
        // Among the new files, one whose content starts with %!PS is taken as the queued job. If
        // several match, the last one listed is kept.
        for (File f : temp.listFiles())
            if (!before.contains(f.getName()) && startsWith(Files.readAllBytes(f.toPath()), "%!PS"))
                queued = f;
        assertTrue(queued != null);

        // the client gets the id from its PrintJob: the temp file name, encrypted as PrintProcess does
        String id = Encryption.encrypt(queued.getName(), 9, 132, 12, 9872);
        // The id is URL-encoded so any reserved characters in the encrypted text survive the query
        // string.
        HttpResponse<byte[]> file = getBytes("/TemporaryFileStreamService.doms?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8));
        assertEquals(200, file.statusCode());
        assertEquals("APPLICATION/BINARY", file.headers().firstValue("Content-Type").orElse(""));
        // The service must return the temp file byte for byte.
        assertArrayEquals(Files.readAllBytes(queued.toPath()), file.body());
    }

    @Test
    public void missingInputFileGivesItsError() throws Exception {
        TestWebApp.Reply reply = command("print", "WEB-INF/MM-INF/reports/none.pdf", "-1");
        assertTrue(reply.toString(), reply.body.contains("<h1>Process error</h1>"));
        assertTrue(reply.toString(), reply.body.contains("The input file WEB-INF/MM-INF/reports/none.pdf does not exist"));
    }

    @Test
    public void licensedReportsAnswerWithTheirLicenceError() throws Exception {
        for (String cmd : new String[] { "fop", "jasperCompile", "jasperJdbc", "jasperMerge", "jasperPrint" }) {
            // With an empty file and printer -1, each job must answer with the mor.Reporter
            // licence error and no Exception text. Afterwards the output folder must not exist.
            TestWebApp.Reply reply = command(cmd, "", "-1");
            assertTrue(cmd + ": " + reply, reply.body.contains("No licence is available for mor.Reporter"));
            assertFalse(cmd + ": " + reply, reply.body.contains("Exception"));
        }
        assertFalse(new File(TestWebApp.get().root(), "WEB-INF/reporter/out").exists());
    }
}
