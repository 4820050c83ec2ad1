/*
 * A JAAS callback handler whose handle method ignores every callback it is given, so login modules
 * get no input and no UnsupportedCallbackException.
 */
package com.dalneto.mmcomp.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class KerbCallback implements CallbackHandler {

    @Override
    public void handle(Callback[] callback) throws IOException,
            UnsupportedCallbackException {
        // no callbacks are handled
    }
}
