/*
 * Gives the advertising id without blocking the caller. Until an id is stored, every call starts a
 * background thread, returns "" at once, and hands the read result to the callback. The id is read
 * by reflection, so this code loads even when the Play services classes are absent. A non-empty
 * result is kept in a static for later calls.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.reflect.Method;

/**
 * The Google advertising id, from Google Play services when the app has them; read once, off the
 * UI thread, and kept.
 */
public class GaidUtils {
    public interface Callback {
        void done(String gaid);
    }

    private static volatile String sGaid;

    /** The kept id, or "" now and the id later through the callback. */
    public static String getCachedGaid(final Callback callback) {
        if (!TextUtils.isEmpty(sGaid)) {
            return sGaid;
        }
        // The context is taken on the calling thread; with no SdkBase instance, readGaid gets null
        // and answers "".
        final Context ctx = SdkMgr.getInst() instanceof SdkBase ? ((SdkBase) SdkMgr.getInst()).getMyCtx() : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String gaid = readGaid(ctx);
                if (!TextUtils.isEmpty(gaid)) {
                    sGaid = gaid;
                }
                if (callback != null) {
                    // The callback runs on the background thread, and it also hears "" when the
                    // read fails.
                    callback.done(gaid);
                }
            }
        }, "GaidUtils").start();
        return "";
    }

    private static String readGaid(Context ctx) {
        if (ctx == null) {
            return "";
        }
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, ctx.getApplicationContext());
            Method getId = info.getClass().getMethod("getId");
            Object id = getId.invoke(info);
            return id == null ? "" : id.toString();
        } catch (Throwable t) {
            UniSdkUtils.d("UniSDK GaidUtils", "no advertising id: " + t);
            return "";
        }
    }
}
