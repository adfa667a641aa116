/*
 * Answers channel questions from SdkMgr's settings: a channel is third-party unless it is empty or
 * one of three fixed names, and the Netease check is simply the opposite.
 */
package com.netease.ntunisdk.utils;

import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;

public class MCountUtils {

    private MCountUtils() {}

    public static boolean isEBOversea() {
        // A missing "EB" property falls back to -1, so it reads as false.
        return SdkMgr.getInst().getPropInt("EB",-1) == 1;
    }

    public static boolean isNeteaseChannel() {
        return !is3rdLoginChannel();
    }

    public static boolean is3rdLoginChannel() {
        final String channel = SdkMgr.getInst().getChannel();
        return is3rdLoginChannel(channel);
    }

    public static boolean is3rdLoginChannel(String channel) {
        // A null or empty channel is not third-party, so isNeteaseChannel returns true for it.
        return !TextUtils.isEmpty(channel)
                && !"netease".equals(channel)
                && !"external_netease".equals(channel)
                && !"netease_global".equals(channel);
    }
}
