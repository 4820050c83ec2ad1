package com.dalneto.mmcomp.security;

import org.junit.Test;
import org.obsara.servlet.TestWebApp;

public class LdapWebTest {

    @Test
    public void probe() throws Exception {
        TestWebApp app = TestWebApp.get();
        TestWebApp.Browser b = app.browser();
        System.out.println("=== people " + b.get("/ldap.people.mmpage"));
        System.out.println("=== login page " + b.get("/ldap.login.mmpage"));
        System.out.println("=== login1 " + b.post("/ProcessManager.doms", "_cmd", "login", "_originpage", "/ldap/login", "username", "alice", "password", "x"));
        System.out.println("=== login2 " + app.browser().post("/ProcessManager.doms", "_cmd", "login", "_originpage", "/ldap/login", "username", "alice", "password", "x"));
    }
}
