package org.obsara.servlet;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs this module's web application in an embedded Jetty on a free port of localhost, for tests
 * that go through HTTP. The application is started once per test JVM (StartupServlet keeps its
 * state in static fields) from a fresh copy in target/test-webapp: src/main/webapp, with
 * src/test/webapp laid over it when that folder exists (pages and config only tests need). The
 * copy is exploded, so getRealPath works, and what the application writes stays out of the
 * sources. Its classes come from the test class path (the core and the module's dependencies).
 */
public class TestWebApp {

    /**
     * Set once by get and never replaced. get is synchronized, so parallel first calls start only
     * one server.
     */
    private static TestWebApp instance;

    private final Server server;
    private final int port;
    private final File root;

    /** The running application, started on the first call. */
    public static synchronized TestWebApp get() throws Exception {
        if (instance == null)
            instance = new TestWebApp();
        return instance;
    }

    private TestWebApp() throws Exception {
        // Without a basedir property, paths are relative to the working directory.
        File base = new File(System.getProperty("basedir", "."));
        root = new File(base, "target/test-webapp");
        // Removing the old copy first means files written by an earlier run are gone. The test
        // folder is copied after the main one, so its files replace main files with the same path.
        delete(root.toPath());
        copy(new File(base, "src/main/webapp").toPath(), root.toPath());
        copy(new File(base, "src/test/webapp").toPath(), root.toPath());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        // Port 0 lets the system pick a free port. The real port can only be read after start.
        connector.setPort(0);
        server.addConnector(connector);

        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setWar(root.getAbsolutePath());
        // Classes are taken from the test class path before WEB-INF, so tests and the application
        // share the same static state.
        context.setParentLoaderPriority(true);
        // A failing startup makes server.start throw, so tests do not run against a half-started
        // application.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
        // Requests before the first scan of WEB-INF/MM-INF/config would find no config units.
        for (int i = 0; i < 300 && SystemContext.getConfigManager().busy(); i++)
            Thread.sleep(100);
        // The shared server stops only when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    /** The web root of the running copy (target/test-webapp). */
    public File root() {
        return root;
    }

    /** The absolute URL of a path of the application, e.g. "/index.htm". */
    public String url(String path) {
        // The host is always localhost because the connector listens only there.
        return "http://localhost:" + port + path;
    }

    /** A new browser with its own cookies, hence its own session. */
    public Browser browser() {
        return new Browser();
    }

    /** GET of a path with a new browser. */
    public Reply get(String path) throws IOException, InterruptedException {
        return browser().get(path);
    }

    /** A client that keeps its cookies across requests and does not follow redirects. */
    public class Browser {
        /**
         * Each Browser has its own CookieManager, so browsers never share a session.
         */
        private final CookieManager cookies = new CookieManager();
        private final HttpClient client = HttpClient.newBuilder()
                .cookieHandler(cookies)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        /** The cookies this browser keeps (e.g. to drop the session cookie). */
        public java.net.CookieStore cookies() {
            return cookies.getCookieStore();
        }

        public Reply get(String path) throws IOException, InterruptedException {
            return send(HttpRequest.newBuilder(URI.create(url(path))).GET());
        }

        /** POST of form fields (application/x-www-form-urlencoded, UTF-8). */
        public Reply post(String path, Map<String, String> fields) throws IOException, InterruptedException {
            // The order of the fields is the map's iteration order. A map holds each name once, so
            // repeated names need the varargs form.
            List<String> form = new ArrayList<>();
            for (Map.Entry<String, String> field : fields.entrySet())
                form.addAll(List.of(field.getKey(), field.getValue()));
            return post(path, form.toArray(new String[0]));
        }

        /** POST of form fields given as name, value, name, value, ...; a name may come more than once. */
        public Reply post(String path, String... namesAndValues) throws IOException, InterruptedException {
            StringBuilder form = new StringBuilder();
            // The loop stops at i + 1 < length, so a trailing name without a value is dropped. An
            // empty array gives an empty body.
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
            }
            return send(HttpRequest.newBuilder(URI.create(url(path)))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        }

        /** POST of a command form to /ProcessManager.doms: _cmd, _originpage, then the fields as name, value, ... */
        public Reply command(String originPage, String cmd, String... fields) throws IOException, InterruptedException {
            List<String> form = new ArrayList<>(List.of("_cmd", cmd, "_originpage", originPage));
            form.addAll(List.of(fields));
            return post("/ProcessManager.doms", form.toArray(new String[0]));
        }

        /** POST of multipart/form-data: the fields in order, then one file field (none if fileName is null). */
        public Reply postMultipart(String path, Map<String, String> fields, String fileField, String fileName, byte[] content)
                throws IOException, InterruptedException {
            // Field names, values and the file name go into the body as they are, encoded in
            // UTF-8.
            String boundary = "----TestWebApp" + System.nanoTime();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            for (Map.Entry<String, String> field : fields.entrySet())
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (fileName != null) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                        + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                body.writeBytes(content);
                // This CRLF ends the file content before the next boundary line.
                body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary ends with "--" and is written even when there are no parts.
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(HttpRequest.newBuilder(URI.create(url(path)))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        }

        private Reply send(HttpRequest.Builder request) throws IOException, InterruptedException {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // A missing Content-Type becomes "" and a missing Location becomes null. toString
            // relies on the null to leave out the arrow.
            return new Reply(response.statusCode(), response.headers().firstValue("Content-Type").orElse(""),
                    response.headers().firstValue("Location").orElse(null), response.body());
        }
    }

    /** Status, content type, redirect target and body of one answer. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final String location;
        public final String body;

        Reply(int status, String contentType, String location, String body) {
            this.status = status;
            this.contentType = contentType;
            this.location = location;
            this.body = body;
        }

        public String toString() {
            // For example, "302 text/html -> /x" followed by the body on the next line.
            return status + " " + contentType + (location == null ? "" : " -> " + location) + "\n" + body;
        }
    }

    /**
     * A missing source folder is skipped, which makes src/test/webapp optional.
     */
    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from))
            return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Files.walk lists a folder before its contents, so folders exist before files are
                // copied into them. For the start folder itself, the relative path is empty and
                // resolves to the target root.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir))
            return;
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }
}
