/*
 * Runs FML scripts on a temporary folder and checks the files and variables they leave behind: a
 * chain of write, copy, zip, unzip, rename and delete steps, and a copy of a missing file that
 * must fail with a resource-bundle error.
 */
package com.dalneto.mmcomp.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obsara.clang.CLException;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.exception.ObsaRaException;
import org.obsara.log.DummyLogger;

/**
 * FML, the file language of FMLProcess, run as FMLProcess runs it (behind mor.Filer.Extra) on
 * absolute paths of a temporary folder.
 */
public class FMLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TestRequest request = new TestRequest();

    private int run(String script) throws CLException {
        // Every "$" is replaced by the folder's absolute path, so a script cannot hold a literal
        // dollar sign.
        return new FML(request, new DummyLogger()).execute(script.replace("$", tmp.getRoot().getAbsolutePath()));
    }

    @Test
    public void scriptWritesCopiesZipsUnzipsAndReads() throws Exception {
        // The second Write appends, so a.txt holds "Hello world", 11 characters, which GetAttr
        // reports as "11.0"; unzipping gives out/in/a.txt and out/in/b.txt, so the zip entries
        // keep the folder name.
        assertEquals(0, run(
            "CreateDir('$/in')\n" +
            "Write('$/in/a.txt', 'Hello', false, 'UTF-8')\n" +
            "Write('$/in/a.txt', ' world', true)\n" +
            "Copy('$/in/a.txt', '$/in/b.txt')\n" +
            "Zip('$/in', '$/in.zip')\n" +
            "UnZip('$/in.zip', '$/out')\n" +
            "ExtractFromZip('$/in.zip', 'in/b.txt', '$/extracted.txt')\n" +
            "Rename('$/out/in/a.txt', '$/out/renamed.txt')\n" +
            "SetLM('$/extracted.txt', 946684800000)\n" +
            "Read('$/extracted.txt', v:text, 'UTF-8')\n" +
            "GetAttr('$/out/renamed.txt', 'NAME as v:name, SIZE as v:size')\n" +
            "Delete('$/in')"));

        // The variables set by Read and GetAttr are read back from the request's symbol resolver.
        MMSymbolResolver sr = request.getSymbolResolver();
        assertEquals("Hello world", sr.getValue("v:text"));
        assertEquals("renamed.txt", sr.getValue("v:name"));
        assertEquals("11.0", sr.getValue("v:size"));
        assertEquals(946684800000L, new File(tmp.getRoot(), "extracted.txt").lastModified());
        assertTrue(new File(tmp.getRoot(), "out/in/b.txt").exists());
        assertFalse(new File(tmp.getRoot(), "out/in/a.txt").exists());
        assertFalse(new File(tmp.getRoot(), "in").exists());
    }

    @Test
    public void copyOfAMissingFileFailsWithFileNotFound() throws Exception {
        try {
            run("Copy('$/missing.txt', '$/copy.txt')");
            fail("copied a missing file");
        }
        catch (CLException e) {
            // Walks down the root causes while they are ObsaRaExceptions other than the current
            // one, reaching the innermost error of the failed copy.
            ObsaRaException cause = e;
            while (cause.getRootCause() instanceof ObsaRaException && cause.getRootCause() != cause)
                cause = (ObsaRaException)cause.getRootCause();
            assertEquals("FML_ERROR_FILE_NOT_FOUND", cause.getMessage());
            assertEquals("mor_filer", cause.getResBundleName());
        }
        // The failed copy leaves no target file.
        assertFalse(new File(tmp.getRoot(), "copy.txt").exists());
    }
}
