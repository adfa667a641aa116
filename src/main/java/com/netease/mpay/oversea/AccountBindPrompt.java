/*
 * Opens the NT passport auth page with a login callback that turns either success or failure into
 * a single Result for the caller.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.ui.TransmissionData;

/**
 * A bind that must succeed before an action goes on (unbinding the last safe channel, a pending
 * migration): runs the NT passport bind flow for the action and hands its outcome to the callback.
 */
public class AccountBindPrompt {
    public static void show(Activity activity, ActionType action, final DataCallback callback) {
        TransmissionData.LoginData loginData = new TransmissionData.LoginData(action, new LoginCallbackAdapter2() {
            @Override
            public void onLoginSuccess(User user) {
                callback.onResult(new Result(user));
            }

            @Override
            public void onFailure(int code, String message, int source) {
                // The failure source is dropped, and only the code and message reach the caller.
                callback.onResult(new Result(code, message));
            }
        }).setLoginType(LoginPlatform.NT_PASSPORT);
        // Both the login data and the page are given the NT passport platform.
        ActivityNavigator.startPageAccountAuthNext(activity, LoginPlatform.NT_PASSPORT.getCode(), loginData);
    }
}
