/*
 * Copies the webapp resource tree to a temp folder and fills the table ITEM in the in-memory H2
 * database named reporter. It then starts the application through StartupServlet.init with proxy
 * context and config and waits for the testdb unit. behindCheck sets fields of a process by
 * reflection, walking its superclasses and wrapping Strings into ConfigParameter fields, and run
 * calls processRecord once. pdfText extracts text by running the external pdftotext program.
 */
package com.dalneto.mmcomp.reporter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.obsara.config.ConfigCache;
import org.obsara.config.ConfigParameter;
import org.obsara.log.DummyLogger;
import org.obsara.process.Process;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.StartupServlet;

/**
 * Test support: the web application of src/test/resources/webapp (config with the jdbcConnection
 * testdb, an H2 database in memory with the table ITEM; the report samples), copied to a temp
 * folder and started once per JVM through StartupServlet; and the licensed processes run behind
 * their licence check: their parameters set as prepare would set them after the check, then one
 * processRecord.
 */
public class ReporterFixture {

    /**
     * Null until start has finished both startup and the wait for testdb; later calls return it at
     * once.
     */
    private static File root;

    public static synchronized File start() throws Exception {
        if (root != null)
            return root;
        Path dir = Files.createTempDirectory("reporter-webapp");
        // Needs the resources as a real folder, since Path.of of a URI inside a jar has no
        // matching file system.
        Path from = Path.of(ReporterFixture.class.getResource("/webapp").toURI());
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields a folder before its contents, starting with the root itself, whose
            // empty relative path maps onto dir.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, so webapp/WEB-INF/a.xml is copied to
                // WEB-INF/a.xml in the temp folder.
                Path target = dir.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so its rows
        // stay for later connections to the same URL until the JVM ends.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:reporter;DB_CLOSE_DELAY=-1", "sa", "");
                Statement s = c.createStatement()) {
            s.execute("CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(64), PRICE DECIMAL(10,2))");
            // Three rows, which the Jasper tests expect by name and price, sorted by ID.
            s.execute("INSERT INTO ITEM VALUES (1, 'Apple', 1.20), (2, 'Banana', 0.35), (3, 'Cherry', 4.80)");
        }

        final File webRoot = dir.toFile();
        final Map<Object, Object> attributes = Collections.synchronizedMap(new HashMap<>());
        final ServletContext context = fake(ServletContext.class, (proxy, m, args) -> {
            switch (m.getName()) {
            case "getRealPath": return new File(webRoot, (String) args[0]).getAbsolutePath();
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": attributes.put(args[0], args[1]); return null;
            case "removeAttribute": attributes.remove(args[0]); return null;
            // The context path is empty here, so application paths sit directly under the server
            // root.
            case "getContextPath": return "";
            case "getInitParameterNames":
            case "getAttributeNames": return Collections.enumeration(Collections.emptyList());
            default: return defaultValue(m);
            }
        });
        ServletConfig config = fake(ServletConfig.class, (proxy, m, args) -> {
            switch (m.getName()) {
            case "getServletContext": return context;
            case "getServletName": return "StartupServlet";
            case "getInitParameterNames": return Collections.enumeration(Collections.emptyList());
            default: return defaultValue(m);
            }
        });
        new StartupServlet().init(config);
        // At most 150 waits of 100 ms, about 15 seconds; start carries on even if testdb never
        // appears.
        for (int i = 0; i < 150 && ConfigCache.getUnit("jdbcConnection", "testdb") == null; i++)
            Thread.sleep(100);
        root = webRoot;
        return root;
    }

    /**
     * The process with a new request and a silent logger, and its parameter fields set from the
     * given field names and values (a String becomes a ConfigParameter where the field is one).
     */
    public static <T extends Process> T behindCheck(T process, Object... fieldsAndValues) throws Exception {
        // Makes sure the application runs; after the first call this returns at once.
        start();
        set(process, "request", new DummyRequest());
        set(process, "logger", new DummyLogger());
        // Arguments come in name and value pairs, e.g. "templateTypeParam", "XSL-Fo"; an odd count
        // throws ArrayIndexOutOfBoundsException at the last name. Pairs are set after request and
        // logger, so a pair named request replaces the new DummyRequest.
        for (int i = 0; i < fieldsAndValues.length; i += 2)
            set(process, (String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        return process;
    }

    /** One processRecord of the process, with an empty record. */
    public static void run(Process process) throws Exception {
        // A ProcessRecord built from null is the empty record the process receives.
        process.processRecord(new ProcessRecord(null));
    }

    /**
     * Walks from the runtime class up through its superclasses and sets the field in the first
     * class that declares the name, so a subclass field hides one of the same name above it. A
     * String or null going into a ConfigParameter field is wrapped, so "srParamsParameter", null
     * sets a ConfigParameter holding null rather than a null field.
     */
    public static void set(Object target, String name, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                if (f.getType() == ConfigParameter.class && (value == null || value instanceof String))
                    value = new ConfigParameter(name, (String) value);
                f.set(target, value);
                return;
            }
            catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /**
     * Same superclass walk as set, but the value is returned without any conversion.
     */
    public static Object get(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            }
            catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The text of a PDF file, pages ended by form feeds (pdftotext of poppler-utils). */
    public static String pdfText(File pdf) throws Exception {
        // pdftotext must be on the PATH; "-layout" keeps the column layout and "-" sends the text
        // to standard output.
        java.lang.Process p = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").start();
        // All output is read before waitFor so the child cannot block on a full pipe; neither the
        // exit status nor the error stream is checked.
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return text;
    }

    /**
     * The unchecked cast holds because the proxy implements exactly the requested interface.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(ReporterFixture.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /**
     * Primitive boolean, int and long returns need non-null values, since null would make the
     * proxy throw when unboxing; other types get null.
     */
    private static Object defaultValue(Method m) {
        Class<?> t = m.getReturnType();
        if (t == boolean.class)
            return Boolean.FALSE;
        if (t == int.class)
            return Integer.valueOf(0);
        if (t == long.class)
            return Long.valueOf(0);
        return null;
    }
}
