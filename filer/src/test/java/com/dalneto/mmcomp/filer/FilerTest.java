/*
 * Exercises Filer's copy, zip, unzip, extract, rename, delete and attribute operations, directory
 * queries through ResultFilter and FileQueryExpressionResolver, and FileService's private
 * writeFile, all on files each test writes into a JUnit temporary folder. Results are checked by
 * reading files back, by comparing the sorted entry names of an archive, or by capturing the bytes
 * a response received. The entryNames helper gives archives a stable, ordered name list for those
 * comparisons. writeFile is reached by reflection with a dynamic-proxy response whose only
 * non-null answer is the output stream.
 */
package com.dalneto.mmcomp.filer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obsara.log.DummyLogger;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;

/**
 * The file operations of Filer behind the mor.Filer.Extra check, on files the test writes.
 */
public class FilerTest {

    /**
     * The rule gives each test a fresh root folder and removes it afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads every entry name of the archive and sorts them, so the toString comparisons in the
     * tests do not depend on the order in which the entries were written.
     */
    private static ArrayList entryNames(File zip) throws IOException {
        ArrayList names = new ArrayList();
        // try-with-resources closes the ZipFile before sorting, even when reading an entry fails.
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration e = z.entries(); e.hasMoreElements();)
                names.add(((ZipEntry)e.nextElement()).getName());
        }
        // Natural String order puts "docs/a.txt" before "docs/sub/b.txt", which is the order the
        // expected strings use.
        Collections.sort(names);
        return names;
    }

    @Test
    public void copyZipUnzipExtractAndReadBack() throws Exception {
        File dir = new File(tmp.getRoot(), "docs");
        dir.mkdirs();
        Filer.writeFile(new File(dir, "a.txt"), "one", false);
        // The second write appends, so the file ends up holding "one two".
        Filer.writeFile(new File(dir, "a.txt"), " two", true);
        new File(dir, "sub").mkdirs();
        Filer.writeFile(new File(dir, "sub/b.txt"), "bee", false);

        // a directory copy takes its subfolders along
        File copy = new File(tmp.getRoot(), "copy");
        // The copy is checked two levels deep by reading sub/b.txt back from it.
        Filer.copy(dir, copy);
        assertEquals("one two", Filer.readFile(new File(copy, "a.txt")));
        assertEquals("bee", Filer.readFile(new File(copy, "sub/b.txt")));

        // within the parent the entries keep the folder name, otherwise they are relative to it
        File inParent = new File(tmp.getRoot(), "in.zip");
        // With true every entry is prefixed by the folder name "docs"; with false the same files
        // come out as "a.txt" and "sub/b.txt".
        Filer.zipFile(dir, inParent, true);
        assertEquals("[docs/a.txt, docs/sub/b.txt]", entryNames(inParent).toString());
        File flat = new File(tmp.getRoot(), "flat.zip");
        Filer.zipFile(dir, flat, false);
        assertEquals("[a.txt, sub/b.txt]", entryNames(flat).toString());

        File out = new File(tmp.getRoot(), "out");
        // Entry paths are kept on extraction, so the docs prefix reappears as out/docs/sub/b.txt.
        Filer.unzipFile(inParent, out);
        assertEquals("bee", Filer.readFile(new File(out, "docs/sub/b.txt")));

        File extracted = new File(tmp.getRoot(), "x/a.txt");
        // The folder x does not exist beforehand, so the read-back only succeeds if extraction
        // creates the parent folder.
        Filer.extractFromZip(inParent, "docs/a.txt", extracted);
        assertEquals("one two", Filer.readFile(extracted));
        // a missing entry creates nothing
        File none = new File(tmp.getRoot(), "none.txt");
        Filer.extractFromZip(inParent, "docs/none.txt", none);
        assertFalse(none.exists());

        // The target sits under y, which does not exist yet; rename still reports true and the
        // file is found there.
        assertTrue(Filer.rename(extracted, new File(tmp.getRoot(), "y/b.txt")));
        assertTrue(new File(tmp.getRoot(), "y/b.txt").exists());
        // The copy is a non-empty tree with a subfolder, and it is gone afterwards.
        assertTrue(Filer.delete(copy));
        assertFalse(copy.exists());
    }

    @Test
    public void copyIntoItselfAndZipEntriesOutsideTheTargetAreRefused() throws Exception {
        File dir = tmp.newFolder("d");
        Filer.writeFile(new File(dir, "a.txt"), "a", false);
        try {
            // The target lies inside the source, so the copy would keep descending into its own
            // output; Filer refuses with an IOException whose exact message is checked.
            Filer.copy(dir, new File(dir, "inner"));
            fail("recursive copy");
        }
        catch (IOException e) {
            assertEquals("Invalid (recursive) copy operation.", e.getMessage());
        }

        File zip = new File(tmp.getRoot(), "evil.zip");
        // Builds by hand an archive whose only entry name starts with "../" and so points above
        // the extraction folder.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write('x');
        }
        try {
            Filer.unzipFile(zip, new File(tmp.getRoot(), "target"));
            fail("entry outside the target");
        }
        catch (IOException e) {
            // The message must name the offending entry; passing it as the assertion message shows
            // it when the check fails.
            assertTrue(e.getMessage(), e.getMessage().contains("../escaped.txt"));
        }
        // Nothing may be written into the temporary root, which is the parent of the extraction
        // folder.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void fileAttributes() throws Exception {
        // A double extension shows that NAMEWE drops only the last one ("report.tar") and EXT is
        // just "gz".
        File f = new File(tmp.getRoot(), "report.tar.gz");
        Filer.writeFile(f, "12345", false);
        assertEquals("report.tar.gz", Filer.getFileAttrValue(f, "NAME"));
        assertEquals("report.tar", Filer.getFileAttrValue(f, "NAMEWE"));
        assertEquals("gz", Filer.getFileAttrValue(f, "EXT"));
        // The attributes come back typed: SIZE as a Double (5.0 for five bytes), ISDIR and EXISTS
        // as Booleans, PARENT as the absolute path string.
        assertEquals(Double.valueOf(5), Filer.getFileAttrValue(f, "SIZE"));
        assertEquals(Boolean.FALSE, Filer.getFileAttrValue(f, "ISDIR"));
        assertEquals(Boolean.TRUE, Filer.getFileAttrValue(f, "EXISTS"));
        assertEquals(tmp.getRoot().getAbsolutePath(), Filer.getFileAttrValue(f, "PARENT"));
        // a missing file has only EXISTS, as text
        File missing = new File(tmp.getRoot(), "missing");
        // For a missing file EXISTS is the text "false" rather than a Boolean, and SIZE is an
        // empty string.
        assertEquals("false", Filer.getFileAttrValue(missing, "EXISTS"));
        assertEquals("", Filer.getFileAttrValue(missing, "SIZE"));
    }

    @Test
    public void directoryQueryWithAnExpressionOverFileAttributes() throws Exception {
        File root = tmp.newFolder("root");
        Filer.writeFile(new File(root, "a.txt"), "aaaa", false);
        Filer.writeFile(new File(root, "b.csv"), "b", false);
        new File(root, "sub").mkdirs();
        Filer.writeFile(new File(root, "sub/c.txt"), "c", false);
        Filer.writeFile(new File(root, "sub/d.txt"), "dddddd", false);

        // TestRequest supplies the symbol resolver that ResultFilter evaluates its expression
        // with.
        TestRequest request = new TestRequest();
        // The trailing separator makes relative names start without one, as the RELNAME check
        // shows.
        String rootDir = root.getAbsolutePath() + File.separator;
        // Of the four files only a.txt (4 bytes) and d.txt (6 bytes) pass; c.txt is a txt file of
        // just 1 byte and b.csv fails the EXT test. The third listPath argument being true lets
        // the listing reach sub.
        ResultFilter filter = new ResultFilter(rootDir, "EXT = 'txt' and SIZE > 2", request.getSymbolResolver());
        ArrayList found = new Filer().listPath(root, filter, true);
        filter.finalize();
        ArrayList names = new ArrayList();
        for (Object f : found)
            names.add(((File)f).getName());
        Collections.sort(names);
        assertEquals("[a.txt, d.txt]", names.toString());
        // an expression that does not parse accepts no file
        filter = new ResultFilter(rootDir, "EXT = ", request.getSymbolResolver());
        // An expression that does not parse yields an empty result, not an exception.
        assertEquals(0, new Filer().listPath(root, filter, true).size());

        // RELNAME is relative to the root, ISDIR a flag
        FileQueryExpressionResolver resolver = new FileQueryExpressionResolver();
        // The resolver is driven directly here: first the root, then the current file whose
        // attributes it answers for.
        resolver.setRoot(rootDir);
        resolver.setCurrentFile(new File(root, "sub/c.txt"));
        assertEquals("sub" + File.separator + "c.txt", resolver.getValue("RELNAME"));
        assertFalse(resolver.getBoolValue("ISDIR"));
        // SIZE of the one-byte c.txt reads as 1.0, while asking for the non-numeric NAME as a
        // number gives -1.0.
        assertEquals(1.0, resolver.getNumberValue("SIZE"), 0);
        assertEquals(-1.0, resolver.getNumberValue("NAME"), 0);
    }

    @Test
    public void fileServiceSendsTheBytesOfABinaryFileUnchanged() throws Exception {
        // All 256 byte values are used, so any text or charset handling on the way to the response
        // would change some of them and fail the final comparison.
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)i;
        File file = new File(tmp.getRoot(), "image.bin");
        Files.write(file.toPath(), data);

        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Every byte written lands in sent; isReady and setWriteListener only satisfy the abstract
        // servlet stream API.
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { sent.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) {}
        };
        // The proxy returns out for getOutputStream and null for every other method, so the bytes
        // can only reach the test through that stream.
        final HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> m.getName().equals("getOutputStream") ? out : null);
        // The instance initializer of the anonymous subclass sets servletResponse before writeFile
        // reads it.
        TestRequest request = new TestRequest() {{ servletResponse = response; }};

        // writeFile is the part of doService behind the licence check
        Method writeFile = FileService.class.getDeclaredMethod("writeFile",
            ObsaRaRequest.class, File.class, String.class, String.class, Logger.class);
        // writeFile is private, so it is looked up by its exact parameter types and made
        // accessible before being invoked.
        writeFile.setAccessible(true);
        writeFile.invoke(new FileService(), request, file, "application/octet-stream", "true", new DummyLogger());

        // The captured bytes must equal the file's bytes one for one.
        assertArrayEquals(data, sent.toByteArray());
    }
}
