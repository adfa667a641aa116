/*
 * A per-game singleton over the game's preferences. The bind state is serialised, encrypted with
 * the store's key, hex-encoded and stored under "settings". load() reverses those steps. The guest
 * name is read from the same preferences.
 */
package com.netease.mpay.oversea;

import android.content.Context;

/** The game's login settings and bind state (AccountBindState), kept encrypted in its preferences. */
public class SettingsStore extends AccountStoreBase {
    private static SettingsStore instance;

    private SettingsStore(Context context, String gameId) {
        super(context, gameId);
    }

    public static synchronized SettingsStore getInstance(Context context, String gameId) {
        // Asking for another game id replaces the cached instance, so only one game's store is
        // held at a time; storeName is what gets compared with the id.
        if (instance == null || !instance.storeName.equals(gameId)) {
            instance = new SettingsStore(context, gameId);
        }
        return instance;
    }

    /** The guest's display name kept for the game; empty when none is kept. */
    public static String loadGuestName(Context context, String gameId) {
        return getInstance(context, gameId).prefs.getString("guest_name", "");
    }

    public AccountBindState load() {
        byte[] data = DigestUtils.hexToBytes(prefs.getString("settings", ""));
        // When hex decoding or decryption gives null, a default AccountBindState is returned
        // instead of null.
        byte[] plain = data == null ? null : decrypt(secretKey, data);
        return plain == null ? new AccountBindState() : AccountBindState.deserialize(plain);
    }

    public void save(AccountBindState state) {
        prefs.edit().putString("settings", DigestUtils.bytesToHex(encrypt(secretKey, state.serialize()))).apply();
    }
}
