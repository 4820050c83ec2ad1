/*
 * Tests uploading, temporary files and file serving against the running application, checking both
 * the HTTP answers and the files left under the application root. Uploads are multipart posts
 * whose plain fields come from the fields helper. The adom commands add and then save, sent in one
 * session, leave a temporary XML file. tempFileWith finds that file by its content in
 * WEB-INF/MM-INF/~tempfiles. LiveConfig.await polls for conditions that change in the background.
 */
package org.obsara.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.obsara.cache.TempFileManager;

/**
 * Upload (FileUpload.doms), file serving (FileServer.doms) and temporary files, through HTTP on
 * the running application.
 */
public class FileServicesTest {

    /**
     * Pairs the alternating name and value arguments in order. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static Map<String, String> fields(String... namesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        return map;
    }

    @Test
    public void uploadStoresThePostedFileUnderThePathAndAnswersItsName() throws Exception {
        TestWebApp app = TestWebApp.get();
        assertTrue(app.get("/upload.mmpage").body.contains("<form method=\"post\" enctype=\"multipart/form-data\" action=\"FileUpload.doms\">"));
        // The content holds CRLF and a line that looks like a multipart boundary. It is encoded as
        // ISO-8859-1 so that each character becomes exactly one byte.
        byte[] content = "hello upload\r\n--not a boundary\r\n".getBytes(StandardCharsets.ISO_8859_1);
        TestWebApp.Reply reply = app.browser().postMultipart("/FileUpload.doms",
                fields("path", "uploads/test", "overwrite", "true"), "file", "C:\\docs\\note.txt", content);
        assertEquals(reply.toString(), "note.txt", reply.body);
        File stored = new File(app.root(), "uploads/test/note.txt");
        // The stored file must hold the posted text unchanged, including the line that looks like
        // a boundary.
        assertEquals(new String(content, StandardCharsets.ISO_8859_1), LiveConfig.read(stored));
    }

    @Test
    public void uploadOfAnExistingFileWithoutOverwriteAnswersAnError() throws Exception {
        TestWebApp app = TestWebApp.get();
        // The first upload creates twice.txt. The second one is sent without overwrite, so it is
        // refused and the file keeps the content 1.
        app.browser().postMultipart("/FileUpload.doms", fields("path", "uploads/test"), "file", "twice.txt", "1".getBytes());
        TestWebApp.Reply reply = app.browser().postMultipart("/FileUpload.doms", fields("path", "uploads/test"), "file", "twice.txt", "2".getBytes());
        assertEquals(reply.toString(), "ERROR:The file twice.txt already exists", reply.body);
        assertEquals("1", LiveConfig.read(new File(app.root(), "uploads/test/twice.txt")));
    }

    @Test
    public void uploadWithNoFileAnswersAnError() throws Exception {
        TestWebApp app = TestWebApp.get();
        // A part with an empty file name and an empty body counts as no file.
        TestWebApp.Reply reply = app.browser().postMultipart("/FileUpload.doms", fields("path", "uploads/test"), "file", "", new byte[0]);
        assertEquals(reply.toString(), "ERROR:No file was uploaded", reply.body);
        // A plain form post, not multipart, is turned away with a different error.
        reply = app.browser().post("/FileUpload.doms", fields("path", "uploads/test"));
        assertTrue(reply.toString(), reply.body.startsWith("ERROR:Not a multipart/form-data request"));
    }

    @Test
    public void amlSaveToAVariableWritesATemporaryFileNamedByItsExpiry() throws Exception {
        TestWebApp app = TestWebApp.get();
        TestWebApp.Browser browser = app.browser();
        // add and save are sent through the same browser, so save writes the fig record that add
        // created.
        browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=add&name=fig");
        // Taking the clock before the save and again after it gives the range the expiry must fall
        // in.
        long before = System.currentTimeMillis();
        browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=save");
        File saved = tempFileWith(app, "<NAME>fig</NAME>");
                // the name starts with the expiry time: 600 seconds from now
        String expiry = saved.getName().substring(0, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // The 14-character prefix is compared as text, which sorts like time for this fixed-width
        // format. The bounds of 599 and 601 seconds allow one second either way: a save at
        // 12:00:00.700 gives an expiry of 12:10:00, which lies in range.
        assertTrue(expiry, expiry.compareTo(format.format(new Date(before + 599000))) >= 0);
        assertTrue(expiry, expiry.compareTo(format.format(new Date(System.currentTimeMillis() + 601000))) <= 0);
    }

    @Test
    public void tempFileManagerDeletesExpiredFiles() throws Exception {
        File root = new File(TestWebApp.get().root(), "WEB-INF/MM-INF/~expirytest");
        root.mkdirs();
        // Both names start with an expiry in the same yyyyMMddHHmmss form, one long past and one
        // far ahead.
        File expired = new File(root, "20000101000000_1");
        File alive = new File(root, "29991231235959_1");
        expired.createNewFile();
        alive.createNewFile();
        new TempFileManager(root);     // its thread scans at once, then every 5 minutes
        // The scan runs on the manager's own thread, so the test polls until the expired file is
        // gone. The file that expires later must still exist.
        assertTrue(LiveConfig.await(() -> !expired.exists()));
        assertTrue(alive.exists());
    }

    @Test
    public void fileServerServesARegisteredFileToItsSessionOnly() throws Exception {
        TestWebApp app = TestWebApp.get();
        TestWebApp.Browser browser = app.browser();
        browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=add&name=kiwi");
        browser.get("/ProcessManager.doms?_originpage=/adom&_cmd=save");
        // RegisterFile answers with an id for the temporary file's path, and FileServer takes that
        // id.
        String id = browser.get("/RegisterFile.doms?path=WEB-INF/MM-INF/~tempfiles/" + tempFileWith(app, "<NAME>kiwi</NAME>").getName()).body;
        TestWebApp.Reply reply = browser.get("/FileServer.doms?id=" + id);
        assertTrue(reply.toString(), reply.contentType.startsWith("text/xml"));
        assertTrue(reply.toString(), reply.body.contains("<NAME>kiwi</NAME>"));
        // A new browser has another session, so the same id gives it an empty body.
        assertEquals("", app.browser().get("/FileServer.doms?id=" + id).body);
    }

    /** The temporary file that holds the text. */
    private static File tempFileWith(TestWebApp app, String text) throws Exception {
        // Returns the first file, in listFiles order, whose content holds the text, and fails the
        // test when no file does.
        for (File f : new File(app.root(), "WEB-INF/MM-INF/~tempfiles").listFiles())
            if (LiveConfig.read(f).contains(text))
                return f;
        throw new AssertionError("no temporary file with " + text);
    }
}
