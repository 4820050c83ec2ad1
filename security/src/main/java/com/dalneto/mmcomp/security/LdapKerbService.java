/*
 * Performs a JAAS login under the configuration entry named after this class, then opens a default
 * LDAP context while acting as the logged-in subject. run supplies that context, or null if it
 * cannot be created. Any failure during login is printed, and ldapContext keeps its previous
 * value.
 */
package com.dalneto.mmcomp.security;

import java.security.PrivilegedAction;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;

public class LdapKerbService implements PrivilegedAction {

    private LdapContext ldapContext;

    public void login() {
        try {
            Subject subject = null;
            CallbackHandler callbackHandler = new KerbCallback();
            LoginContext loginContext = new LoginContext(LdapKerbService.class.getName(), callbackHandler);
            loginContext.login();
            subject = loginContext.getSubject();
            // doAs calls run below with the subject tied to the current access control context;
            // the cast holds because run returns only an InitialLdapContext or null.
            ldapContext = (LdapContext) Subject.doAs(subject, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object run() {
        try {
            return new InitialLdapContext(null, null);
        } catch (NamingException ne) {
            return null;
        }
    }
}
