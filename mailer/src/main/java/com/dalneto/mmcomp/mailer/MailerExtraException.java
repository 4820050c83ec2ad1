/*
 * Signals errors from the HTML mailer. The two keyed constructors point message lookup at the
 * mor_mailer_extra resource bundle; the wrapping constructor does not set a bundle.
 */
package com.dalneto.mmcomp.mailer;

import org.obsara.servlet.ServiceException;

public class MailerExtraException extends ServiceException {
    public MailerExtraException(Exception e) {
        super(e);
    }

    public MailerExtraException(String key) {
        super(key);
        setResBundleName("mor_mailer_extra");
    }

    public MailerExtraException(String key, String[] param, Exception e) {
        super(key, param, e);
        setResBundleName("mor_mailer_extra");
    }
}
