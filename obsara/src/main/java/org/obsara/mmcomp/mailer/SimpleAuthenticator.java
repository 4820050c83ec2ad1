package org.obsara.mmcomp.mailer;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the mail session's password request with a fixed user name and password.
 */
public class SimpleAuthenticator extends Authenticator {
    String username, password;
    public SimpleAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }
    /**
     * Called by the mail session when the server asks for credentials. It always answers with the
     * name and password given at construction.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
