/*
 * Starts an embedded FTP server on localhost before each test, logs in through FtpConnection and
 * drives it with Ftpl scripts, then checks the result in the server's home folder and in the rows
 * FtpQueryProcess lists. Scripts name local files with "$", which is replaced by a local temporary
 * folder. The FTPClient is opened by the first run and reused by later runs and listings in the
 * same test, so list works only after run; stopServer disconnects it before stopping the server.
 */
package com.dalneto.mmcomp.net.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obsara.clang.CLException;
import org.obsara.config.Config;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigUnit;
import org.obsara.exception.ObsaRaException;
import org.obsara.log.DummyLogger;
import org.obsara.process.MemoryProcessRecord;
import org.obsara.process.Process;
import org.obsara.servlet.DummyRequest;
import org.xml.sax.InputSource;

/**
 * FtpConnection, the Ftpl script language of FtpProcess and the listing of FtpQueryProcess, run as
 * the processes run them behind their mor.Net licence check, against an Apache FtpServer started
 * on a free port of localhost with the user "tester" whose home is a temporary folder.
 */
public class FtpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DummyRequest request = new DummyRequest();
    private FtpServer server;
    private int port;
    private File home;
    private File local;
    private FTPClient client;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("home");
        local = tmp.newFolder("local");
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Users are kept in a properties file inside the temporary folder, so nothing outside the
        // test is touched.
        users.setFile(tmp.newFile("users.properties"));
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the user upload, rename and delete under the home folder.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        // Port 0 lets the system pick a free port; the port actually bound is read back after
        // start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @After
    public void stopServer() throws Exception {
        // The client is null in tests that never ran a script, and an open connection is closed
        // before the server goes down.
        if (client != null && client.isConnected())
            client.disconnect();
        server.stop();
    }

    /** An ftpConnection unit as the configuration holds it. */
    private Config ftpConnection(String password) throws Exception {
        // The port is the one the server got in startServer, so this must run after it.
        String xml = "<ftpConnection name=\"test\"><host>localhost</host><port>" + port + "</port>"
            + "<user>tester</user><password>" + password + "</password></ftpConnection>";
        return new Config(new ConfigUnit(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement(), "1_1"), true);
    }

    /** Runs a script as FtpProcess does, on the connection it opens in prepare. */
    private int run(String script) throws Exception {
        if (client == null)
            client = FtpConnection.getFTPClient(request, ftpConnection("secret"));
        FtpLanguage language = new FtpLanguage(request, new DummyLogger());
        language.setFTPClient(client);
        return language.execute(script.replace("$", local.getAbsolutePath()));
    }

    /** NAME, SIZE, ISDIR and ISFILE of the rows FtpQueryProcess lists for remotePath; each has a LMDATE. */
    private List<String> list(String remotePath) throws Exception {
        FtpQueryProcess query = new FtpQueryProcess();
        // what prepare sets after the licence check
        set(Process.class, query, "request", request);
        set(FtpQueryProcess.class, query, "ftpClient", client);
        set(FtpQueryProcess.class, query, "remotePathParam", new ConfigParameter("remotePath", remotePath));
        // With the fields set above, one processRecord call lists the remote folder into result
        // records, read below until null.
        query.processRecord(null);
        List<String> rows = new ArrayList<String>();
        for (MemoryProcessRecord row = query.getNextResultRecord(); row != null; row = query.getNextResultRecord()) {
            // Each row has ten fields: 0 is NAME, 1 SIZE, 3 the LMDATE that must be a positive
            // number, 4 ISDIR and 5 ISFILE.
            assertEquals(10, row.fields.length);
            assertTrue(Long.parseLong((String) row.fields[3]) > 0);
            rows.add(row.fields[0] + " " + row.fields[1] + " " + row.fields[4] + " " + row.fields[5]);
        }
        // Sorted so that the result does not depend on the order in which the server lists
        // entries.
        Collections.sort(rows);
        return rows;
    }

    private static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void scriptPutsListsRenamesGetsAndDeletesAFile() throws Exception {
        // Mixed CRLF and LF line ends show whether the binary() transfer keeps the bytes unchanged
        // in both directions.
        byte[] content = "Hello FTP\r\nsecond line\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(local, "a.txt").toPath(), content);

        assertEquals(0, run("binary()\nmkdir('docs')\nput('$/a.txt', 'docs/a.txt')"));
        assertArrayEquals(content, Files.readAllBytes(new File(home, "docs/a.txt").toPath()));
        // The home root holds only the new folder, listed with size 0 as a directory.
        assertEquals(List.of("docs 0 true false"), list(""));
        assertEquals(List.of("a.txt " + content.length + " false true"), list("docs"));

        // The local folder back does not exist yet; the get is expected to create it.
        assertEquals(0, run("rename('docs/a.txt', 'docs/b.txt')\nget('docs/b.txt', '$/back/b.txt')"));
        assertEquals(List.of("b.txt " + content.length + " false true"), list("docs"));
        assertArrayEquals(content, Files.readAllBytes(new File(local, "back/b.txt").toPath()));

        assertEquals(0, run("delete('docs/b.txt')\nrmdir('docs')"));
        // After delete and rmdir the home root lists nothing.
        assertEquals(List.of(), list(""));
        assertFalse(new File(home, "docs").exists());
    }

    @Test
    public void aWrongPasswordFailsTheLogin() throws Exception {
        try {
            // The server refuses the wrong password, and getFTPClient is expected to throw
            // FtpException instead of returning a client.
            FtpConnection.getFTPClient(request, ftpConnection("wrong"));
            fail("logged in with a wrong password");
        }
        catch (FtpException e) {
            assertEquals("Login failed.", e.getMessage());
            assertEquals("mor_ftp", e.getResBundleName());
        }
    }

    @Test
    public void getOfAMissingRemoteFileFails() throws Exception {
        try {
            run("get('missing.txt', '$/missing.txt')");
            fail("got a missing remote file");
        }
        catch (CLException e) {
            // Walks to the innermost ObsaRaException, stopping when a root cause is not one or is
            // the exception itself.
            ObsaRaException cause = e;
            while (cause.getRootCause() instanceof ObsaRaException && cause.getRootCause() != cause)
                cause = (ObsaRaException) cause.getRootCause();
            assertEquals("FILE_NOT_RETRIEVED", cause.getMessage());
            assertEquals("mor_ftp", cause.getResBundleName());
            // The arguments are the remote name and the server's reply, which begins with the FTP
            // code 550 for an unavailable file.
            assertEquals("missing.txt", cause.getArguments()[0]);
            assertTrue(cause.getArguments()[1], cause.getArguments()[1].startsWith("550"));
        }
        // A failed get leaves no local file.
        assertFalse(new File(local, "missing.txt").exists());
    }
}
