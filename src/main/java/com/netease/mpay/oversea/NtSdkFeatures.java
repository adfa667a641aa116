/*
 * Guards calls into the host SDK manager. The presence of the base class is checked once, when
 * this class loads. hasFeature2 returns false, and callExtendFunc does nothing, when that class is
 * missing or SdkMgr.getInst() is null.
 */
package com.netease.mpay.oversea;

import com.netease.ntunisdk.base.SdkMgr;

public abstract class NtSdkFeatures {
    private final static boolean SDK_BASE_PRESENT = classExists("com.netease.ntunisdk.base.SdkBase");

    public static boolean hasFeature2(String feature) {
        if (!SDK_BASE_PRESENT) return false;
        if (null == SdkMgr.getInst()) return false;
        return SdkMgr.getInst().hasFeature(feature);
    }

    /**
     * Any Throwable while loading, not just a missing class, counts as absent, and its stack trace
     * is printed.
     */
    public static boolean classExists(String className) {
        boolean is = true;
        try {
            Class.forName(className);
        } catch (Throwable e) {
            is = false;
            e.printStackTrace();
        }
        return is;
    }

    public static void callExtendFunc(String func) {
        if (!SDK_BASE_PRESENT) return;
        if (null == SdkMgr.getInst()) return;
        SdkMgr.getInst().ntExtendFunc(func);
    }
}
