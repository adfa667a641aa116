/*
 * Static helpers for values that belong to one app: a store key derived from the package name and
 * a domain, and a random client id kept in private preferences.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Per-app values of the stores and requests. */
public final class ChannelUtils {
    private ChannelUtils() {
    }

    /** The key that a store of the given domain encrypts with: the same for one app and domain. */
    public static String getStoreKey(Context context, String domain) {
        // For package "pkg" and domain "d", the string "pkg/d" is hashed with MD5 and the 16 bytes
        // are turned into hex. The same inputs always give the same key, so a store can read back
        // what it wrote earlier.
        return DigestUtils.bytesToHex(DigestUtils.md5(MapCodec.stringToBytes(context.getPackageName() + "/" + domain)));
    }

    /**
     * Called as the data restore starts, once the storage permission is settled. Nothing in the tree says what
     * it loads, and the restore that follows (DeviceInitLoginTask, restoreDataIfNeeded) needs nothing from it.
     */
    public static void loadChannel(Context context, String gameId) {
    }

    /** A client id for a device without a udid: made once and kept. */
    public static String getFallbackCi(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.netease.mpay.ci", Context.MODE_PRIVATE);
        // The first call makes a random UUID and saves it with apply, and later calls return the
        // saved value; clearing the app's data starts over with a new one.
        String ci = prefs.getString("ci", null);
        if (ci == null) {
            ci = UUID.randomUUID().toString();
            prefs.edit().putString("ci", ci).apply();
        }
        return ci;
    }
}
