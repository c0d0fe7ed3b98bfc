/*
 * Callbacks a listener implements to hear how a sign-in ended; only loginForAuthSuccess may throw
 * UnsupportedEncodingException.
 */
package com.lanlara.b2c.Login;

import java.io.UnsupportedEncodingException;

/** What Login_Connector reports of a login attempt. */
public interface Login_Callback {

    void loginSuccess(String authCode);

    void loginFail();

    void noConnection();

    void loginForAuthSuccess(String authCode) throws UnsupportedEncodingException;
}
