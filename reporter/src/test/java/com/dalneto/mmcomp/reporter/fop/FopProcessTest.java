/*
 * Runs FopProcess once with the XSL-FO template letter from the test webapp and the pool variables
 * name and city, then checks the text that pdftotext extracts from the written PDF.
 */
package com.dalneto.mmcomp.reporter.fop;

import static com.dalneto.mmcomp.reporter.ReporterFixture.behindCheck;
import static com.dalneto.mmcomp.reporter.ReporterFixture.pdfText;
import static com.dalneto.mmcomp.reporter.ReporterFixture.run;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obsara.servlet.ObsaRaRequest;

import com.dalneto.mmcomp.reporter.ReporterFixture;

/** FopProcess behind its mor.Reporter check: an XSL-FO template and fields rendered by FOP 0.20.5. */
public class FopProcessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xslFoTemplateWithFieldsBecomesAPdfFile() throws Exception {
        File pdf = new File(tmp.getRoot(), "letter.pdf");
        // Field values come in name and value pairs; the consoleLogger field gets a ConsoleLogger
        // at LEVEL_DISABLED, which writes nothing.
        FopProcess process = behindCheck(new FopProcess(),
                "templateTypeParam", "XSL-Fo",
                "templateFileParam", "WEB-INF/MM-INF/reports/letter",
                "outputFileNameParam", pdf.getAbsolutePath(),
                "xmlContentParam", "v:name, v:city",
                "consoleLogger", new ConsoleLogger(ConsoleLogger.LEVEL_DISABLED));
        // The variables must go into the request the process holds, so it is read back from the
        // field that behindCheck set.
        ObsaRaRequest request = (ObsaRaRequest) ReporterFixture.get(process, "request");
        // The ampersand is a character XML must escape, yet the PDF text must still show it as
        // written.
        request.getVPool().put("name", "Ann & Bob");
        request.getVPool().put("city", "Oslo");
        run(process);

        String text = pdfText(pdf);
        assertTrue(text, text.contains("Dear Ann & Bob,"));
        assertTrue(text, text.contains("greetings to Oslo."));
    }
}
