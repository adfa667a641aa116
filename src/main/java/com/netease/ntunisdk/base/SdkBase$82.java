package com.netease.ntunisdk.base;

import com.netease.ntunisdk.base.utils.HTTPCallback;

/**
 * Only logs the reply, tagged with flag; the reply is not otherwise processed.
 */
final class SdkBase$82 implements HTTPCallback {
    final /* synthetic */ SdkBase this$0;

    SdkBase$82(SdkBase this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final boolean processResult(String params, String flag) {
        UniSdkUtils.d("UniSDK Base", flag + " result:" + params);
        // Returns false whatever the reply.
        return false;
    }
}
