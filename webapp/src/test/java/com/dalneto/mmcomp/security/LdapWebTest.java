package com.dalneto.mmcomp.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

/**
 * The LDAP jobs of module security in the running web application (config/ldap.xml), tried
 * without any licence: the directory page /ldap/people and signing in to the security domain ldap
 * answer with the licence error of mor.Security.Extra, before any directory server is asked.
 */
public class LdapWebTest {

    /**
     * The licence error comes as a normal 200 page.
     */
    private static void assertLicenceError(TestWebApp.Reply reply) {
        assertEquals(reply.toString(), 200, reply.status);
        assertTrue(reply.toString(), reply.body.contains("No licence is available for mor.Security.Extra"));
    }

    @Test
    public void theDirectoryPageNeedsItsLicence() throws Exception {
        assertLicenceError(TestWebApp.get().get("/ldap.people.mmpage"));
    }

    @Test
    public void signingInToTheLdapDomainNeedsItsLicenceEveryTime() throws Exception {
        TestWebApp app = TestWebApp.get();
        // Two sign-ins, each through app.browser(), show that the licence is checked every time
        // and not only on the first attempt.
        for (int i = 0; i < 2; i++)
            assertLicenceError(app.browser().post("/ProcessManager.doms",
                "_cmd", "login", "_originpage", "/ldap/login", "username", "alice", "password", "secret"));
    }
}
