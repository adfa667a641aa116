/*
 * Gives each subclass its own private preferences file, named from the store name, together with
 * the key that ChannelUtils returns for that name.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the per-game stores: the game's preferences and the key its values are encrypted with
 * (ChannelUtils.getStoreKey).
 */
public abstract class AccountStoreBase {
    protected final Context context;
    protected final String storeName;
    protected final SharedPreferences prefs;
    protected final String secretKey;

    protected AccountStoreBase(Context context, String storeName) {
        // The application context is kept, so a store does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.storeName = storeName;
        this.prefs = this.context.getSharedPreferences("com.netease.mpay.oversea." + storeName, Context.MODE_PRIVATE);
        this.secretKey = ChannelUtils.getStoreKey(this.context, storeName);
    }

    /**
     * The caller passes the key in, and secretKey is not applied automatically.
     */
    protected byte[] encrypt(String key, byte[] data) {
        return MapCodec.encrypt(data, key);
    }

    protected byte[] decrypt(String key, byte[] data) {
        return MapCodec.decrypt(data, key);
    }
}
