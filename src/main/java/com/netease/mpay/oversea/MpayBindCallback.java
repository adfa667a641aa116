/*
 * Three outcomes: the bound user, a failure's code and message, or a logout.
 */
package com.netease.mpay.oversea;

/** Result of binding a channel to the current account. */
public interface MpayBindCallback {
    void onBindSuccess(User user);

    void onFailure(int errorCode, String message);

    void onUserLogout();
}
