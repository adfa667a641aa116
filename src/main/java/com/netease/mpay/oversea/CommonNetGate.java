package com.netease.mpay.oversea;

import android.content.Context;

public abstract class CommonNetGate {
    /**
     * ready and grayHit are both required; either being false keeps the HURL stack.
     */
    private static volatile boolean ready = false;
    // 灰度命中标志，由 CanaryControl 中 common_net feature 的启用状态决定
    private static volatile boolean grayHit = false;

    private static volatile String grayKey;

    // 内部完成：CommonNet 初始化 → grayHit 同步 → 监听 feature 配置更新
    // 1）依赖缺失时保持 HURL 栈；
    // 2）init 抛异常时回落 HURL 栈。
    public static void init(Context context, String gameId, boolean debug) {
        try {
            if (!NtSdkFeatures.classExists("com.netease.ntunisdk.evonet.CommonNet")
                || !NtSdkFeatures.classExists("com.netease.ntunisdk.modules.canary.CanaryControl")) {
                Logger2.log("CommonNetGate: commonNet or canarycontrol not installed, keep hurl stack.");
                return;
            }
            // ready is set only after the initializer returns normally.
            CommonNetInitializer.init(context, gameId, debug);
            ready = true;
            // grayHit here reflects the synchronous check run inside init.
            Logger2.log("CommonNetGate: commonNet ready, grayHit=" + grayHit);
        } catch (Throwable t) {
            ready = false;
            Logger2.log(t);
        }
    }

    // ready = init() 成功建立；grayHit = CanaryControl 中 common_net feature 灰度命中
    public static boolean isReady() {
        return ready && grayHit;
    }

    /**
     * This is also called from the canary config listener, possibly on another thread, which is
     * why the field is volatile.
     */
    static void setGrayHit(boolean hit) {
        grayHit = hit;
    }

    static String getGrayKey() {
        return grayKey;
    }

    /**
     * Set this before init, because init's gray check reads the key.
     */
    public static void setGrayKey(String key) {
        grayKey = key;
    }
}
