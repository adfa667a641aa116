/*
 * Receives an HTTP response and, when the SdkBase context is set, runs SdkBase$35$1 on that
 * Activity's UI thread; processResult returns false in every case.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;

import com.netease.ntunisdk.base.utils.HTTPCallback;

final class SdkBase$35 implements HTTPCallback {
    final /* synthetic */ int val$code;
    final /* synthetic */ SdkBase this$0;

    SdkBase$35(SdkBase this$0, int i) {
        this.this$0 = this$0;
        this.val$code = i;
    }

    @Override
    public final boolean processResult(String result, String args) {
        if (this.this$0.myCtx != null) {
            ((Activity) this.this$0.myCtx).runOnUiThread(new SdkBase$35$1(this, result));
        }
        return false;
    }
}
