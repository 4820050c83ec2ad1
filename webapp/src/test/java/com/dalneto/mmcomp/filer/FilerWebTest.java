/*
 * Checks the filer jobs through a browser session, looking at both the page text and the files
 * left on disk. The msf test posts one command and follows its 302 redirect to the display page.
 * It then inspects WEB-INF/filer/work for the effects of zipping, unzipping, setting the time and
 * making a file read-only. Every other test sends one request and passes the reply to
 * assertLicenceError with the licence unit it expects. Some of them also check that the job wrote
 * no output file.
 */
package com.dalneto.mmcomp.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The file jobs of module filer in the running web application (config/filer.xml, page /filer),
 * tried as a new user without any licence: the msf functions work, every other job answers with the
 * text of its licence error.
 */
public class FilerWebTest {

    /**
     * Posts cmd from the page /filer with fields as alternating names and values, as in "text",
     * "hello".
     */
    private static TestWebApp.Reply command(TestWebApp.Browser browser, String cmd, String... fields) throws Exception {
        return browser.command("/filer", cmd, fields);
    }

    /**
     * A licence error still comes back with status 200. The body must hold the message for unit
     * and must not mention Exception anywhere.
     */
    private static void assertLicenceError(TestWebApp.Reply reply, String unit) {
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.toString(), reply.body.contains("No licence is available for " + unit));
        assertFalse(reply.toString(), reply.body.contains("Exception"));
    }

    @Test
    public void msfFunctionsWriteCopyZipUnzipSetTimeAndReadOnlyWithoutALicence() throws Exception {
        TestWebApp app = TestWebApp.get();
        TestWebApp.Browser browser = app.browser();
        // The page must offer msf as its hidden command before that command is posted.
        assertTrue(browser.get("/filer.mmpage").body.contains("<input type=\"hidden\" name=\"_cmd\" value=\"msf\">"));

        TestWebApp.Reply reply = command(browser, "msf");
        // A successful process answers with a redirect, not a page, so the results are read by
        // requesting that location with the same browser.
        assertEquals(reply.toString(), 302, reply.status);
        assertTrue(reply.toString(), reply.location.endsWith("/display.doms?pg=/filer/msf"));

        String page = browser.get("/display.doms?pg=/filer/msf").body;
        assertTrue(page, page.contains("<dd id=\"note\">Written by msf.Write, appended</dd>"));
        assertTrue(page, page.contains("<dd id=\"extracted\">Written by msf.Write, appended</dd>"));
        // The page prints the modification time as a double: 9.466848E11 is the 946684800000 ms
        // that is checked on the file below.
        assertTrue(page, page.contains("<dd id=\"modtime\">9.466848E11</dd>"));
        assertTrue(page, page.contains("<dd id=\"renamed\">true</dd>"));
        assertTrue(page, page.contains("<dd id=\"copied\">false</dd>"));

        File work = new File(app.root(), "WEB-INF/filer/work");
        // Zip entry order is not fixed by the test, so the names are sorted before they are
        // compared with the expected list.
        ArrayList<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(work, "in.zip"))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
                entries.add(e.nextElement().getName());
        }
        Collections.sort(entries);
        assertEquals("[in/copy.txt, in/note.txt]", entries.toString());
        // The unzipped file keeps the in/ folder of its zip entry.
        assertTrue(new File(work, "out/in/note.txt").isFile());
        assertEquals(946684800000L, new File(work, "extracted.txt").lastModified());
        // the write bits, not canWrite(), which is true for root
        assertFalse(Files.getPosixFilePermissions(new File(work, "in.zip").toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void msfCopyOfAMissingFileAnswersFileNotFound() throws Exception {
        TestWebApp app = TestWebApp.get();
        TestWebApp.Reply reply = command(app.browser(), "msfMissing");
        // A missing source gives a process error page, not a licence error, and the copy leaves no
        // target file behind.
        assertTrue(reply.toString(), reply.body.contains("<h1>Process error</h1>"));
        assertTrue(reply.toString(), reply.body.contains("The file /WEB-INF/filer/data/missing.txt was not found"));
        assertFalse(new File(app.root(), "WEB-INF/filer/work/missing.txt").exists());
    }

    @Test
    public void directoryQueryDataServiceNeedsItsLicence() throws Exception {
        // The data services, process commands and file service all need mor.Filer.Extra. The file
        // manager requests need mor.Filer.FManager, and the editor requests need mor.CKEditor.
        assertLicenceError(TestWebApp.get().get("/filer.files.mmpage"), "mor.Filer.Extra");
    }

    @Test
    public void recordQueryDataServiceNeedsItsLicence() throws Exception {
        assertLicenceError(TestWebApp.get().get("/filer.records.mmpage"), "mor.Filer.Extra");
    }

    @Test
    public void fileQueryProcessNeedsItsLicence() throws Exception {
        assertLicenceError(command(TestWebApp.get().browser(), "fileQuery"), "mor.Filer.Extra");
    }

    @Test
    public void recordQueryProcessNeedsItsLicence() throws Exception {
        assertLicenceError(command(TestWebApp.get().browser(), "recordQuery"), "mor.Filer.Extra");
    }

    @Test
    public void loadTextFileToADOMProcessNeedsItsLicence() throws Exception {
        assertLicenceError(command(TestWebApp.get().browser(), "loadText"), "mor.Filer.Extra");
    }

    @Test
    public void createFileProcessNeedsItsLicence() throws Exception {
        TestWebApp app = TestWebApp.get();
        assertLicenceError(command(app.browser(), "createFile", "text", "hello"), "mor.Filer.Extra");
        // The process must stop at the licence check, so the file it would write does not exist.
        assertFalse(new File(app.root(), "WEB-INF/filer/work/created.txt").exists());
    }

    @Test
    public void fmlProcessNeedsItsLicence() throws Exception {
        TestWebApp app = TestWebApp.get();
        assertLicenceError(command(app.browser(), "fml"), "mor.Filer.Extra");
        assertFalse(new File(app.root(), "WEB-INF/filer/work/fml.zip").exists());
    }

    @Test
    public void fileServiceNeedsItsLicence() throws Exception {
        assertLicenceError(TestWebApp.get().get("/FileService.doms?dsname=filerDownload&mt=text/plain"), "mor.Filer.Extra");
    }

    @Test
    public void fileManagerIdsNeedsItsLicence() throws Exception {
        assertLicenceError(TestWebApp.get().get("/filer.fmanager.mmpage"), "mor.Filer.FManager");
    }

    @Test
    public void openFileManagerNeedsItsLicence() throws Exception {
        assertLicenceError(TestWebApp.get().get("/OpenFileManager.doms?id=1"), "mor.Filer.FManager");
    }

    @Test
    public void prepareFileManagerNeedsItsLicence() throws Exception {
        assertLicenceError(TestWebApp.get().get("/PrepareFileManager.doms?type=1&CKEditorFuncNum=2"), "mor.CKEditor");
    }

    @Test
    public void ckEditorInstanceNeedsItsLicence() throws Exception {
        assertLicenceError(TestWebApp.get().get("/filer.editor.mmpage"), "mor.CKEditor");
    }
}
