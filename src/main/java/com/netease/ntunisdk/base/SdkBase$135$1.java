package com.netease.ntunisdk.base;

import com.netease.ntunisdk.modules.canary.Proxy;

/**
 * Bridges the canary log upload to saveClientLog, treating params as the log string.
 */
final class SdkBase$135$1 implements Proxy {
    final /* synthetic */ SdkBase$135 this$1;

    SdkBase$135$1(SdkBase$135 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final Object exec(Object params) {
        this.this$1.this$0.saveClientLog(null, (String) params);
        return null;
    }
}
