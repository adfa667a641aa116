/*
 * Receives the result of refreshing the current Facebook token for checkApiAuth. A failed refresh
 * answers 303 with false at once. A refreshed token goes through the SDK login step: its failure
 * reaches CheckAuthFailureListener and its success runs CheckAuthTokenRunnable with that token.
 * Both helpers read their state from these fields.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.LoginManager4;

class FacebookCheckAuthCallback implements AccessToken.AccessTokenRefreshCallback {
    final FacebookLoginApi loginApi;
    final Activity activity;
    final CheckApiAuthCallback callback;
    final String uid;

    FacebookCheckAuthCallback(FacebookLoginApi api, Activity activity, CheckApiAuthCallback callback, String uid) {
        this.loginApi = api;
        this.activity = activity;
        this.callback = callback;
        this.uid = uid;
    }

    @Override
    public void OnTokenRefreshFailed(FacebookException exception) {
        if (callback != null) {
            callback.isAuthValid(303, false);
        }
    }

    @Override
    public void OnTokenRefreshed(AccessToken accessToken) {
        // An exception while starting that step also answers 303 with false, so a caller with a
        // callback always gets an answer.
        try {
            new LoginManager4().login(activity, new CheckAuthFailureListener(this), new CheckAuthTokenRunnable(this, accessToken));
        } catch (Exception e) {
            if (callback != null) {
                callback.isAuthValid(303, false);
            }
        }
    }
}
