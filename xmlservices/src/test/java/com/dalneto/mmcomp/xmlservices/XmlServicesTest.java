/*
 * Tests SoapMessageProcess, RestProcess and OAuthVerifierKeyProcess without the servlet container:
 * each process gets its request, logger and config parameters by reflection, then processRecord
 * runs against a JDK HttpServer that records the last request and answers with the status and body
 * the test sets. The OAuth token paths answer fixed token pairs instead, and every request under
 * /oauth/ is also logged in order. A new server is started before and stopped after each test, so
 * its captures start empty.
 */
package com.dalneto.mmcomp.xmlservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.obsara.config.ConfigParameter;
import org.obsara.log.DummyLogger;
import org.obsara.process.Process;
import org.obsara.process.ProcessException;
import org.obsara.servlet.DummyRequest;
import org.obsara.servlet.ObsaRaSession;

import com.sun.net.httpserver.HttpServer;

/**
 * The SOAP call of SoapMessageProcess and the REST request of RestProcess, run as the processes
 * run them behind their mor.XMLServices licence check, against endpoints that the JDK's HTTP
 * server serves on a free port of localhost.
 */
public class XmlServicesTest {

    private final DummyRequest request = new DummyRequest();
    private HttpServer server;
    /**
     * Set by a test before the call; the handler reads both on each request.
     */
    private int status = 200;
    private String reply;
    /**
     * These four hold only the most recent request, so after an OAuth run they describe the final
     * REST call.
     */
    private String received;
    private String receivedAction;
    private String receivedAuthorization;
    private String receivedQuery;
    private final List<String> oauthRequests = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url reads the chosen one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            receivedAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            receivedAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            receivedQuery = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/oauth/"))
                oauthRequests.add(path + "?" + receivedQuery + " " + receivedAuthorization);
            // /oauth/request_token answers token rt and /oauth/access_token answers token at, each
            // with a secret, form-encoded; every other path answers the test's reply.
            byte[] body = (path.equals("/oauth/request_token") ? "oauth_token=rt&oauth_token_secret=rts&oauth_callback_confirmed=true"
                : path.equals("/oauth/access_token") ? "oauth_token=at&oauth_token_secret=ats" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // The body length is sent as a fixed length; an empty reply would give 0, which the
            // JDK server takes as chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Class<?> cls = target.getClass();
        // Walks up the class chain until a class declares the field, so fields of superclasses can
        // be set; a name no class declares ends in a NullPointerException once getSuperclass
        // returns null.
        while (true) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            }
            catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
    }

    /** The process with what prepare sets after the licence check: its parameters by name and value. */
    private <P extends Process> P prepared(P process, String... parameters) throws Exception {
        set(process, "request", request);
        set(process, "logger", new DummyLogger());
        // Names and values come in pairs, and each field receives a ConfigParameter of that name,
        // even when the value is null; an odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2)
            set(process, parameters[i], new ConfigParameter(parameters[i], parameters[i + 1]));
        return process;
    }

    private SoapMessageProcess soap(String endPoint, String envelope) throws Exception {
        // The replace rule turns the reply's 12.50 into 12.5, and the password holds a non-ASCII
        // letter so the digest test depends on its UTF-8 bytes.
        return prepared(new SoapMessageProcess(), "authType", "1", "targetSymbol", "v:reply", "soapActionUri", "urn:getPrice",
            "endPointUrl", endPoint, "envelope", envelope, "replaceRules", "12.50|:|12.5", "timeout", null, "proxy", null,
            "username", "ann", "password", "s\u00e9cret");
    }

    @Test
    public void soapCallPostsTheEnvelopeWithAUsernameTokenAndStoresTheReply() throws Exception {
        reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env><price>12.50</price></env>";
        // the envelope is MScript: @(name) works, the @vof(name) that WodenParser writes does not (its name is hidden)
        request.getSymbolResolver().setValue("v:symbol", "IBM");
        String envelope = "<env><!-- CDATA_BEGIN -->@(v:symbol)<!-- CDATA_END --><user>${username}</user><nonce>${nonce}</nonce>"
            + "<created>${created}</created><expires>${expires}</expires><digest>${password}</digest></env>";
        soap(url("/soap"), envelope).processRecord(null);

        // The stored reply loses its XML declaration, gains the no-escape marker and has the
        // replace rule applied; the response code is stored as text.
        assertEquals("<!-- #NO_ESCAPE --><env><price>12.5</price></env>", request.getSymbolResolver().getValue("v:reply"));
        assertEquals("200", request.getSymbolResolver().getValue("v:SoapResponseCode"));
        assertEquals("urn:getPrice", receivedAction);
        // authType 1 is expected to send Basic credentials built from username and password.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:s\u00e9cret".getBytes()), receivedAuthorization);
        // The CDATA markers must become a CDATA section around the resolved symbol; the groups
        // capture nonce, created and digest for the check below.
        Matcher m = Pattern.compile("<env><!\\[CDATA\\[IBM\\]\\]><user>ann</user><nonce>(.+)</nonce><created>(.+)</created>"
            + "<expires>.+</expires><digest>(.+)</digest></env>").matcher(received);
        assertTrue(received, m.matches());
        // PasswordDigest = Base64(SHA-1(nonce + created + password))
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The nonce is decoded from Base64 to its raw bytes, while created and the password go in
        // as UTF-8 text, in this order.
        sha1.update(Base64.getDecoder().decode(m.group(1)));
        sha1.update(m.group(2).getBytes(StandardCharsets.UTF_8));
        sha1.update("s\u00e9cret".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(sha1.digest()), m.group(3));
        assertTrue(m.group(2), m.group(2).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void soapCallFailsOnAnErrorStatusAndLeavesTheTargetEmpty() throws Exception {
        // With status 500 the call must throw, yet it must still store the response code and leave
        // the target symbol empty.
        status = 500;
        reply = "<fault>down</fault>";
        try {
            soap(url("/soap"), "<env/>").processRecord(null);
            fail();
        }
        catch (ProcessException e) {
            assertTrue(e.getRootCause().getMessage(), e.getRootCause().getMessage().startsWith("SOAP Call Failed. \nHttp Response Code : 500"));
        }
        assertEquals("", request.getSymbolResolver().getValue("v:reply"));
        assertEquals("500", request.getSymbolResolver().getValue("v:SoapResponseCode"));
    }

    @Test
    public void restRequestSendsTheParametersWithBasicAuthAndStoresTheXmlReply() throws Exception {
        reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><items><item>red apple</item></items>";
        prepared(new RestProcess(), "serviceUrl", url("/rest/items"), "parameters",
            "<params><param name=\"q\">red apple</param><param name=\"max\">2</param></params>", "method", "1",
            "targetSymbol", "v:items", "authType", "1", "username", "ann", "password", "secret", "key", null,
            "uniqueId", null, "replaceStr", "red|:|green", "reAuth", null).processRecord(null);

        // The param elements become the raw query in their given order, with the space encoded as
        // +.
        assertEquals("q=red+apple&max=2", receivedQuery);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes()), receivedAuthorization);
        // The replace rule changed red to green; unlike the SOAP reply, no marker is added and the
        // declaration is dropped.
        assertEquals("<items><item>green apple</item></items>", request.getSymbolResolver().getValue("v:items"));
    }

    @Test
    public void oauthStepGetsTheRequestTokenThenTheRestRequestIsSignedWithTheAccessToken() throws Exception {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        set(request, "mmsession", new ObsaRaSession() {
            public void setAttribute(String name, Object value) { attributes.put(name, value); }
            public Object getAttribute(String name) { return attributes.get(name); }
            public void removeAttribute(String name) { attributes.remove(name); }
            public String getId() { return "1"; }
        });
        // callbackUrl null is expected to be sent as oob, which the first logged request checks.
        prepared(new OAuthVerifierKeyProcess(), "consumerKey", "ck", "consumerSecret", "cs", "requestTokenUrl", url("/oauth/request_token"),
            "accessTokenUrl", url("/oauth/access_token"), "authUrl", url("/oauth/authorize"), "callbackUrl", null,
            "targetSymbol", "v:authorizeUrl", "uniqueId", "items", "signMethod", "1").processRecord(null);
        assertEquals(url("/oauth/authorize") + "?oauth_token=rt", request.getSymbolResolver().getValue("v:authorizeUrl"));
        // The stored key is built from the class name and uniqueId items; the REST process below
        // uses the same uniqueId to find it.
        assertTrue(attributes.containsKey("xmlservices.OAuthVerifierKeyProcess.items.OAuthVerifierKeyParameters"));

        reply = "<items><item>apple</item></items>";
        // authType 2 uses OAuth, and key v123 is expected as the verifier exchanged for the access
        // token.
        RestProcess rest = prepared(new RestProcess(), "serviceUrl", url("/rest/items"), "parameters", null, "method", "1",
            "targetSymbol", "v:items", "authType", "2", "username", null, "password", null, "key", "v123",
            "uniqueId", "items", "replaceStr", null, "reAuth", "true");
        rest.processRecord(null);
        // finalizeProcess runs after processRecord, and with reAuth true it must leave the session
        // empty.
        rest.finalizeProcess();

        assertEquals("<items><item>apple</item></items>", request.getSymbolResolver().getValue("v:items"));
        // Exactly two token requests must happen, request token first and access token second; the
        // REST call itself is not under /oauth/.
        assertEquals(2, oauthRequests.size());
        assertTrue(oauthRequests.get(0), oauthRequests.get(0).matches("/oauth/request_token\\?oauth_callback=oob OAuth .*oauth_consumer_key=\"ck\".*"));
        // signpost 1.1 sends the callback and the verifier as query parameters
        assertTrue(oauthRequests.get(1), oauthRequests.get(1).matches("/oauth/access_token\\?oauth_verifier=v123 OAuth .*oauth_token=\"rt\".*"));
        // The final REST request must be signed with access token at, not the request token rt.
        assertTrue(receivedAuthorization, receivedAuthorization.matches("OAuth .*oauth_token=\"at\".*")
            && receivedAuthorization.contains("oauth_signature_method=\"HMAC-SHA1\""));
        // reAuth true: the next run has to authorise again
        assertTrue(attributes.isEmpty());
    }
}
