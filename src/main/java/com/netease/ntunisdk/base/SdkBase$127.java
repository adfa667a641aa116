package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.HTTPCallback;

/**
 * Upload callback: any non-empty response is taken as success and stamps the upload time.
 */
final class SdkBase$127 implements HTTPCallback {
    final /* synthetic */ SharedPreferences val$preferences;
    final /* synthetic */ SdkBase this$0;

    SdkBase$127(SdkBase this$0, SharedPreferences preferences) {
        this.this$0 = this$0;
        this.val$preferences = preferences;
    }

    @Override
    public final boolean processResult(String response, String flag) {
        // Empty response leaves the timestamp unchanged, so the upload is not marked done.
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        // Throws ClassCastException if myCtx is not an Activity; that is swallowed and the time is
        // not saved.
        try {
            ((Activity) this.this$0.myCtx).runOnUiThread(new SdkBase$127$1(this));
        } catch (Exception e) {
        }
        // Returns false on every path.
        return false;
    }
}
