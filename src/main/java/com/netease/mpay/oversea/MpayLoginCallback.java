/*
 * None of the six methods has a default, so an implementer must provide them all. MpayActivity
 * calls onFailure with minor status 0 when a screen cannot get its config or device.
 */
package com.netease.mpay.oversea;

/**
 * The game's login callback: a login or a dialog closed with a user, a scanned code, a failure
 * (code, message, minor status), a logout from the account screens, or a page's result text.
 */
public interface MpayLoginCallback {
    void onLoginSuccess(User user);

    void onDialogFinish(User user);

    void onScanFinish(int resultCode, String content);

    void onFailure(int errorCode, String message, int minorStatus);

    void onUserLogout();

    void onFinish(String data);
}
