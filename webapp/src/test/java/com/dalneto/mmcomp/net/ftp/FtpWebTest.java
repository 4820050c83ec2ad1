package com.dalneto.mmcomp.net.ftp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The FTP jobs of the page /ftp (config/ftp.xml) in the running web application, which has no
 * licence: each one answers with its mor.Net licence error before it connects to the ftpConnection.
 */
public class FtpWebTest {

    @Test
    public void listingScriptAndDataSourceAnswerWithTheLicenceError() throws Exception {
        TestWebApp app = TestWebApp.get();
        TestWebApp.Browser browser = app.browser();

        // Both commands go through ProcessManager with /ftp as origin. Each must fail with the
        // licence id and text, not with an exception.
        for (String cmd : new String[] { "list", "script" }) {
            TestWebApp.Reply reply = browser.post("/ProcessManager.doms", "_cmd", cmd, "_originpage", "/ftp");
            assertTrue(reply.toString(), reply.body.contains("<title>Process error</title>"));
            assertTrue(reply.toString(), reply.body.contains("id=\"NO_LICENCE_AVAILABLE\""));
            assertTrue(reply.toString(), reply.body.contains("No licence is available for mor.Net"));
            assertFalse(reply.toString(), reply.body.contains("Exception"));
        }
        // No work folder means no job got as far as writing files.
        assertFalse(new File(app.root(), "WEB-INF/ftp/work").exists());

        // The data source reports its failure inside the page, and the page itself still renders.
        TestWebApp.Reply page = browser.get("/ftp.files.mmpage");
        assertTrue(page.toString(), page.body.contains("The data source ftpFiles failed"));
        assertTrue(page.toString(), page.body.contains("No licence is available for mor.Net"));
        assertFalse(page.toString(), page.body.contains("Exception"));
    }
}
