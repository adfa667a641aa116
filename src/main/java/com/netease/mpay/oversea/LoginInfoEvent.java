/*
 * The LoginInfo2 is set once in the constructor and read straight from the final field.
 */
package com.netease.mpay.oversea;

/** A page's word that the server signed the user in: the login the flow finishes with. */
public class LoginInfoEvent extends BaseResult {
    public final LoginInfo2 loginData;

    public LoginInfoEvent(LoginInfo2 loginData) {
        this.loginData = loginData;
    }
}
