/*
 * Receives the login code from jfCheckRealNameDone, the last step of a login.
 */
package com.netease.ntunisdk.base;

public interface OnLoginDoneListener {
    void loginDone(int code);
}
