/*
 * Holds a no-op start-up hook, and the private constructor keeps the class from being
 * instantiated.
 */
package com.netease.mpay.oversea;

import android.content.Context;

/**
 * The account SDK's step at the application's start (ApplicationNeteaseGlobal). All of its set-up
 * needs the game's activity and config, and MpayOverseaApi's constructor does it, so nothing runs
 * here.
 */
public final class MpayOverseaApplication {
    private MpayOverseaApplication() {
    }

    public static void onCreate(Context context) {
    }
}
