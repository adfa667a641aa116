/*
 * Hands out a game's stores, each fetched with the same context and game id, so every caller
 * reaches the stores of that game.
 */
package com.netease.mpay.oversea;

import android.content.Context;

/**
 * The stores of one game: its current login (LoginManager2), the device's registration
 * (DeviceStore: device id and key), its settings and bind state (SettingsStore), the fastest account-server host (RemoteAccountStore), and the history of accounts used on the device (RecordStore).
 */
public class AccountInfoRequest {
    private final Context context;
    private final String gameId;

    public AccountInfoRequest(Context context, String gameId) {
        this.context = context;
        this.gameId = gameId;
    }

    public String getGameId() {
        return gameId;
    }

    public LoginManager2 getLoginStore() {
        return LoginManager2.getInstance(context, gameId);
    }

    public DeviceStore getDeviceStore() {
        return DeviceStore.getInstance(context, gameId);
    }

    public SettingsStore getSettingsStore() {
        return SettingsStore.getInstance(context, gameId);
    }

    /**
     * Unlike the other getters, this builds a new RemoteAccountStore on every call instead of
     * going through getInstance, so two calls give two separate objects.
     */
    public RemoteAccountStore getLoginRecordStore() {
        return new RemoteAccountStore(context, gameId);
    }

    public RecordStore getRecordStore() {
        return RecordStore.getInstance(context, gameId);
    }
}
