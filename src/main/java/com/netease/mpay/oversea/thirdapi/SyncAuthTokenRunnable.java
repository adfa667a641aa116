/*
 * Runs once the SDK login step succeeds during a Facebook sync and checks the refreshed token
 * against uid. A passing token goes straight to the caller's own callback without the wrapper's
 * second check. A failing one, whose cached token checkPermissions has already cleared, sends the
 * user to the SDK's Facebook login screen, which reports through the wrapper.
 */
package com.netease.mpay.oversea.thirdapi;

import com.facebook.AccessToken;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.ui.ApiLoginHandler;
import com.netease.mpay.oversea.ui.TransmissionData;

class SyncAuthTokenRunnable implements Runnable {
    final FacebookSyncAuthCallback syncCallback;
    final AccessToken token;

    SyncAuthTokenRunnable(FacebookSyncAuthCallback callback, AccessToken t) {
        syncCallback = callback;
        token = t;
    }

    @Override
    public void run() {
        int errorCode = syncCallback.loginApi.checkPermissions(token, null, syncCallback.uid);
        if (errorCode == 0) {
            //权限检验ok
            syncCallback.callback.onSuccess(token.getUserId(), token.getToken(), token.getPermissions());
        } else {
            TransmissionData.ApiLoginData apiLoginData = new TransmissionData.ApiLoginData(syncCallback.wrapperCallback);
            ApiLoginHandler.start(syncCallback.activity, LoginPlatform.FACEBOOK.getCode(), apiLoginData);
        }
    }
}
