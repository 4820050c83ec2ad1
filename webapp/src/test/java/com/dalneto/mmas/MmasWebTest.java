/*
 * Sends three requests to the running web application and checks each answer: the document base, a
 * page a wizard generates, and a licensed job that is run without a licence.
 */
package com.dalneto.mmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

public class MmasWebTest {

    @Test
    public void documentBaseAnswersRootAndLicenceInformation() throws Exception {
        TestWebApp app = TestWebApp.get();
        // The body is the root path, then $$, then the licence information. The text before the
        // first $$ is compared as a canonical path, so two different forms of the same folder
        // still match.
        TestWebApp.Reply reply = app.get("/DocumentBase.doms");
        assertEquals(200, reply.status);
        // no licence is installed, so the licence information is empty
        assertEquals(app.root().getCanonicalPath(),
            new java.io.File(reply.body.substring(0, reply.body.indexOf("$$"))).getCanonicalPath());
        assertTrue(reply.body.endsWith("$$"));
    }

    @Test
    public void startWizardGeneratesTheGivenPage() throws Exception {
        TestWebApp.Reply reply = TestWebApp.get().get("/StartWizard.doms?wizardName=mmastest/page&ELM_NAME=e1");
        assertEquals(200, reply.status);
        assertTrue(reply.body, reply.body.contains("<pageinfo name=\"/mmastest/page\""));
    }

    @Test
    public void licensedJobAnswersWithItsLicenceError() throws Exception {
        TestWebApp.Reply reply = TestWebApp.get().get("/display.doms?pg=mmastest/ftp");
        // Either of two forms of the licence error text is accepted.
        assertTrue(reply.body, reply.body.contains("No licence is available for mor.Net")
                || reply.body.contains("NO_LICENCE_AVAILABLE, mor.Net"));
    }
}
