/*
 * Receives the result of refreshing the Facebook token for syncApiAuth. When the refresh fails,
 * the user is sent to the SDK's Facebook login screen, which reports to wrapperCallback. When it
 * succeeds, the SDK login step runs, either failing through SyncAuthFailureListener or checking
 * the token in SyncAuthTokenRunnable. callback is the caller's unwrapped callback and only
 * receives a direct success.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.netease.mpay.oversea.LoginManager4;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.ui.ApiLoginHandler;
import com.netease.mpay.oversea.ui.TransmissionData;

class FacebookSyncAuthCallback implements AccessToken.AccessTokenRefreshCallback {
    final FacebookLoginApi loginApi;
    final Activity activity;
    final SyncApiAuthCallback wrapperCallback;
    final String uid;
    final SyncApiAuthCallback callback;

    FacebookSyncAuthCallback(FacebookLoginApi api, Activity activity, SyncApiAuthCallback wrapperCallback, String uid, SyncApiAuthCallback callback) {
        this.loginApi = api;
        this.activity = activity;
        this.wrapperCallback = wrapperCallback;
        this.uid = uid;
        this.callback = callback;
    }

    @Override
    public void OnTokenRefreshFailed(FacebookException exception) {
        TransmissionData.ApiLoginData apiLoginData = new TransmissionData.ApiLoginData(wrapperCallback);
        ApiLoginHandler.start(activity, LoginPlatform.FACEBOOK.getCode(), apiLoginData);
    }

    @Override
    public void OnTokenRefreshed(AccessToken accessToken) {
        // An exception while starting that step reports 204 through the wrapper, which also clears
        // the cached token.
        try {
            new LoginManager4().login(activity, new SyncAuthFailureListener(this), new SyncAuthTokenRunnable(this, accessToken));
        } catch (Exception e) {
            wrapperCallback.onFailure(204);
        }
    }
}
