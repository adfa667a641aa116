/*
 * Turns a failure of the SDK login step started for a Facebook auth check into the answer 303 with
 * false, sent only when the check's caller gave a callback.
 */
package com.netease.mpay.oversea.thirdapi;

import com.netease.mpay.oversea.SdkContext;

class CheckAuthFailureListener implements SdkContext.FailureCallback {
    final FacebookCheckAuthCallback checkCallback;

    CheckAuthFailureListener(FacebookCheckAuthCallback callback) {
        checkCallback = callback;
    }

    @Override
    public void onFailure(int errorCode, String reason) {
        if (checkCallback.callback != null) {
            checkCallback.callback.isAuthValid(303, false);
        }
    }
}
