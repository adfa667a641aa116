/*
 * Runs once the SDK login step succeeds during a Facebook auth check. It checks the refreshed
 * token against uid and answers 300 with true when the check returns 0, else 301 with false.
 */
package com.netease.mpay.oversea.thirdapi;

import com.facebook.AccessToken;

class CheckAuthTokenRunnable implements Runnable {
    final FacebookCheckAuthCallback checkCallback;
    final AccessToken token;

    CheckAuthTokenRunnable(FacebookCheckAuthCallback callback, AccessToken t) {
        checkCallback = callback;
        token = t;
    }

    @Override
    public void run() {
        // The empty callback uid makes checkPermissions match the token's own user id against uid.
        int errorCode = checkCallback.loginApi.checkPermissions(token, "", checkCallback.uid);
        if (checkCallback.callback != null) {
            boolean isvalid = errorCode == 0;
            checkCallback.callback.isAuthValid(isvalid ? 300 : 301, isvalid);
        }
    }
}
