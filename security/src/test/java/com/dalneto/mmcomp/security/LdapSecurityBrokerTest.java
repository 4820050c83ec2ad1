/*
 * Tests user and group lookups, sign-in and listing against one in-memory directory started once
 * for the class. brokerConfig builds the securityBroker unit from XML using the port the running
 * server reports. broker fills the broker's environment and search controls by hand. prepare opens
 * an InitialDirContext from that environment as the LdapPreparedContext. brokerConfig and prepare
 * therefore work only between startServer and stopServer. Each test passes one context to the
 * broker methods and checks names, attributes, roles and exception messages.
 */
package com.dalneto.mmcomp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigUnit;
import org.obsara.log.DummyLogger;
import org.obsara.security.AuthenticationException;
import org.obsara.security.MissingSecurityEntityException;
import org.obsara.security.Role;
import org.obsara.security.User;
import org.obsara.security.broker.SecurityBrokerConfig;
import org.obsara.servlet.DummyRequest;
import org.obsara.util.MutableInt;
import org.xml.sax.InputSource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * The directory searches of LdapSecurityBroker, run as the broker runs them behind its
 * mor.Security.Extra checks in init and prepare, against an in-memory LDAP server on a free port of
 * localhost that holds, Active-Directory-like, users with sAMAccountName and memberOf under
 * ou=people and groups under ou=groups, and takes user@obsara.test as the bind name of a user.
 */
public class LdapSecurityBrokerTest {

    /**
     * Root suffix of the directory. Every entry DN, the search base and the bind-name rewrite hang
     * on it.
     */
    private static final String BASE = "dc=obsara,dc=test";
    /**
     * Shared by all tests. It is started once in startServer and shut down in stopServer.
     */
    private static InMemoryDirectoryServer server;

    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh request and its
     * own symbol resolver.
     */
    private final DummyRequest request = new DummyRequest();

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking. Without that, the Active-Directory classes user
        // and group and the attributes sAMAccountName and memberOf would be rejected by the
        // standard schema.
        config.setSchema(null);
        // Port 0 lets the system pick a free port. brokerConfig reads it back through
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // user@obsara.test binds as that user's entry, as Active Directory takes the userPrincipalName
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest bind) {
                String name = bind.getRequest().getBindDN();
                if (name.endsWith("@obsara.test"))
                    bind.setRequest(new SimpleBindRequest("cn=" + name.substring(0, name.indexOf('@')) + ",ou=people," + BASE,
                        bind.getRequest().getPassword().getValue()));
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: obsara");
        server.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        server.add("dn: cn=svc,ou=people," + BASE, "objectClass: person", "cn: svc", "sn: service", "userPassword: svcpw");
        // Each membership is written on both sides: memberOf on the user and member on the group.
        // The default config asks for memberOf, while the GROUP_OF_USER_FILTER test matches on
        // member, so both tests must see the same groups.
        server.add("dn: cn=alice,ou=people," + BASE, "objectClass: user", "cn: alice", "sAMAccountName: alice",
            "givenName: Alice", "sn: Smith", "mail: alice@obsara.test", "telephoneNumber: 123", "userPassword: alicepw",
            "memberOf: cn=staff,ou=groups," + BASE, "memberOf: cn=admins,ou=groups," + BASE);
        // The parentheses in this name must be escaped inside a filter.
        // valuesAreEscapedInTheFilters depends on this. The entry has no givenName.
        server.add("dn: cn=b(x),ou=people," + BASE, "objectClass: user", "cn: b(x)", "sAMAccountName: b(x)",
            "sn: Brown", "mail: b@obsara.test", "userPassword: bpw", "memberOf: cn=staff,ou=groups," + BASE);
        server.add("dn: cn=staff,ou=groups," + BASE, "objectClass: group", "cn: staff",
            "member: cn=alice,ou=people," + BASE, "member: cn=b(x),ou=people," + BASE);
        server.add("dn: cn=admins,ou=groups," + BASE, "objectClass: group", "cn: admins", "member: cn=alice,ou=people," + BASE);
        // Listening starts only after all entries exist, so no search can see a half-filled tree.
        server.startListening();
    }

    @AfterClass
    public static void stopServer() {
        // True also closes connections that are still open, including pooled JNDI ones.
        server.shutDown(true);
    }

    /** A securityBroker unit with the filters of config/ldap.xml, and extra elements. */
    private static SecurityBrokerConfig brokerConfig(String extra) throws Exception {
        // Inside the XML, &amp; becomes & once parsed. @(username) and @(email) are filled from
        // the context's properties, and a property the context lacks reads as empty. The entry
        // phone:telephoneNumber exposes telephoneNumber as the user attribute phone.
        String xml = "<securityBroker name=\"ldap\"><class>" + LdapSecurityBroker.class.getName() + "</class>"
            + "<INITIAL_CONTEXT_FACTORY>com.sun.jndi.ldap.LdapCtxFactory</INITIAL_CONTEXT_FACTORY>"
            + "<PROVIDER_URL>ldap://localhost:" + server.getListenPort() + "</PROVIDER_URL>"
            + "<SECURITY_AUTHENTICATION>simple</SECURITY_AUTHENTICATION>"
            + "<SECURITY_PRINCIPAL>svc@obsara.test</SECURITY_PRINCIPAL><SECURITY_CREDENTIALS>svcpw</SECURITY_CREDENTIALS>"
            + "<SEARCH_BASE>" + BASE + "</SEARCH_BASE>"
            + "<USER_SEARCH_FILTER>(&amp;(objectClass=user)(sAMAccountName=*))</USER_SEARCH_FILTER>"
            + "<USER_LOGIN_FILTER>(&amp;(objectClass=user)(|(sAMAccountName=@(username))(mail=@(email))))</USER_LOGIN_FILTER>"
            + "<USER_LOGIN_ATTRS>sAMAccountName,sn,givenName,mail,phone:telephoneNumber,memberOf</USER_LOGIN_ATTRS>"
            + "<GROUP_SEARCH_FILTER>(&amp;(objectClass=group)(|(cn=@(rolename))(cn=@(groupName))))</GROUP_SEARCH_FILTER>"
            + extra + "</securityBroker>";
        return new SecurityBrokerConfig(new ConfigUnit(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement(), "1_1"));
    }

    /** A broker as init leaves it after its licence check (without conn), for a simple bind. */
    private static LdapSecurityBroker broker(SecurityBrokerConfig config) throws Exception {
        LdapSecurityBroker broker = new LdapSecurityBroker();
        set(broker, "config", config);
        set(broker, "logger", new DummyLogger());
        broker.env = new Hashtable();
        broker.env.put(Context.INITIAL_CONTEXT_FACTORY, config.getParameter("INITIAL_CONTEXT_FACTORY").stringValue());
        broker.env.put("java.naming.factory.state", "PersonStateFactory");
        broker.env.put("java.naming.factory.object", "PersonObjectFactory");
        broker.env.put(Context.PROVIDER_URL, config.getParameter("PROVIDER_URL").stringValue());
        broker.env.put(Context.SECURITY_AUTHENTICATION, "simple");
        broker.env.put(Context.SECURITY_PRINCIPAL, config.getParameter("SECURITY_PRINCIPAL").stringValue());
        broker.env.put(Context.SECURITY_CREDENTIALS, config.getParameter("SECURITY_CREDENTIALS").stringValue());
        broker.env.put("com.sun.jndi.ldap.connect.pool", "true");
        broker.env.put(Context.REFERRAL, "follow");
        broker.userSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Group searches return only member; the group name still comes out of the entry.
        broker.groupSearchControls.setReturningAttributes(new String[] {"member"});
        broker.groupSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        broker.searchBase = config.getParameter("SEARCH_BASE");
        // Matches the suffix the server's interceptor maps to a user entry, which is what lets
        // authenticateUser bind as alice.
        broker.securityPrincipalPattern = "@obsara.test";
        return broker;
    }

    /** The communication context as prepare makes it after its licence check. */
    private LdapPreparedContext prepare(LdapSecurityBroker broker) throws Exception {
        LdapPreparedContext context = new LdapPreparedContext();
        context.logger = new DummyLogger();
        context.request = request;
        context.dirContext = new InitialDirContext(broker.env);
        return context;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = LdapSecurityBroker.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Sorted so the assertions do not depend on the order the directory returns groups in.
     */
    private static List<String> names(Role[] roles) {
        List<String> names = new ArrayList<String>();
        for (Role role : roles)
            names.add(role.getName());
        Collections.sort(names);
        return names;
    }

    @Test
    public void filterTemplatesReadTheContextsValues() throws Exception {
        // an escaped value goes in unchanged, a value the context lacks reads as empty
        LdapPreparedContext context = new LdapPreparedContext();
        // In Java source "a\\2a" is a\2a, the filter-escaped form of a star. The test expects it
        // to go into the filter untouched.
        context.setProperty("username", "a\\2a");
        request.getSymbolResolver().pushAssistant(context);
        try {
            assertEquals("(&(uid=a\\2a)(mail=))",
                new ConfigParameter("f", "(&(uid=@(username))(mail=@(email)))").resolve(request).stringValue());
        } finally {
            // Runs in finally so the assistant is removed even when the assertion fails.
            request.getSymbolResolver().popAssistant();
        }
    }

    @Test
    public void signInFindsTheUserWithItsGroupsAndBindsAsTheUser() throws Exception {
        LdapSecurityBroker broker = broker(brokerConfig(""));
        LdapPreparedContext context = prepare(broker);
        User user = broker.getUser(context, "alice");
        assertEquals("alice", user.getName());
        assertEquals("alice@obsara.test", user.getEmail());
        // The full name is givenName and sn joined by a space, here "Alice" and "Smith".
        assertEquals("Alice Smith", user.getFullname());
        assertEquals("123", user.getAttribute("phone"));
        assertEquals(List.of("admins", "staff"), names(user.getRoles()));

        broker.authenticateUser(context, user, "alicepw", null);
        try {
            // A wrong password must fail the bind and give AuthenticationException with the
            // message "Invalid logon".
            broker.authenticateUser(context, user, "wrong", null);
            fail("signed in with a wrong password");
        } catch (AuthenticationException e) {
            assertEquals("Invalid logon", e.getMessage());
        }
    }

    @Test
    public void groupsOfAUserBySearchFilter() throws Exception {
        // For b(x) the filter asks for member=cn=b(x),ou=people,dc=obsara,dc=test. The test
        // expects staff only, so the value must be escaped correctly there as well.
        LdapSecurityBroker broker = broker(brokerConfig(
            "<GROUP_OF_USER_FILTER>(&amp;(objectClass=group)(member=cn=@(username),ou=people," + BASE + "))</GROUP_OF_USER_FILTER>"));
        LdapPreparedContext context = prepare(broker);
        assertEquals(List.of("admins", "staff"), names(broker.getUser(context, "alice").getRoles()));
        assertEquals(List.of("staff"), names(broker.getUser(context, "b(x)").getRoles()));
    }

    @Test
    public void valuesAreEscapedInTheFilters() throws Exception {
        LdapSecurityBroker broker = broker(brokerConfig(""));
        LdapPreparedContext context = prepare(broker);
        assertEquals("b(x)", broker.getUser(context, "b(x)").getName());
        try {
            // Unescaped, (sAMAccountName=a*) would match alice. Escaped, nothing matches, so the
            // expected outcome is MissingSecurityEntityException.
            broker.getUser(context, "a*");
            fail("a* found a user");
        } catch (MissingSecurityEntityException e) {
            assertEquals("User a* not found.", e.getMessage());
        }
        assertEquals("staff", broker.getRole(context, "staff").getName());
        try {
            broker.getRole(context, "s*");
            fail("s* found a group");
        } catch (MissingSecurityEntityException e) {
            // Unlike the user message, this one has no closing period.
            assertEquals("Role s* not found", e.getMessage());
        }
    }

    @Test
    public void aLookUpByEmailAfterOneByNameFindsTheUserOfTheEmail() throws Exception {
        // one context serves a whole request, e.g. SML UpdateUser: getUser, then getUserByEmail
        LdapSecurityBroker broker = broker(brokerConfig(""));
        LdapPreparedContext context = prepare(broker);
        assertEquals("alice", broker.getUserByEmail(context, "alice@obsara.test").getName());
        assertEquals("b(x)", broker.getUser(context, "b(x)").getName());
        assertEquals("alice", broker.getUser(context, "alice").getName());
        assertEquals("b(x)", broker.getUserByEmail(context, "b@obsara.test").getName());
    }

    @Test
    public void usersAndGroupsAreListed() throws Exception {
        LdapSecurityBroker broker = broker(brokerConfig(""));
        LdapPreparedContext context = prepare(broker);
        MutableInt total = new MutableInt(0);
        // total receives the count of all matching users, 2 (alice and b(x), but not svc), while
        // the returned page holds 1.
        User[] page = broker.getUsers(context, 2, 1, total);
        assertEquals(2, total.value);
        assertEquals(1, page.length);
        assertEquals(2, broker.getUsers(context).length);
        assertEquals(List.of("admins", "staff"), names(broker.getRoles(context)));
        // as the admin page: the list of groups, then the details of one
        assertEquals("staff", broker.getRole(context, "staff").getName());
    }
}
