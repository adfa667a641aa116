/*
 * Turns a failure of the SDK login step during a Facebook sync into failure 204 through the
 * wrapper callback, whatever the original code. The wrapper also clears the cached token.
 */
package com.netease.mpay.oversea.thirdapi;

import com.netease.mpay.oversea.SdkContext;

class SyncAuthFailureListener implements SdkContext.FailureCallback {
    final FacebookSyncAuthCallback syncCallback;

    SyncAuthFailureListener(FacebookSyncAuthCallback callback) {
        syncCallback = callback;
    }

    @Override
    public void onFailure(int errorCode, String reason) {
        syncCallback.wrapperCallback.onFailure(204);
    }
}
