/*
 * Keeps the application context and game id given to register() in a singleton. clean() uses them
 * to write a server-kept record back into the local stores: first the guest account and its login
 * type into the login store, then any history accounts into the record store. register() has to
 * run first, otherwise clean() does nothing.
 */
package com.netease.mpay.oversea;

import android.content.Context;

/**
 * The device's accounts that the account server keeps (DeviceListRequest's record, read on a first
 * start): the guest account with the last login type, and the history accounts, go back into the
 * stores of the game registered at start.
 */
public class ResourceCleaner {
    private static final ResourceCleaner INSTANCE = new ResourceCleaner();

    private Context context;
    private String gameId;

    public static ResourceCleaner getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Context context, String gameId) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
        this.gameId = gameId;
    }

    /** Accounts already kept stay as they are. */
    public synchronized void clean(ExtraRecord record) {
        // Before register(), or with no record, nothing is written.
        if (context == null || record == null) {
            return;
        }
        AccountInfoRequest stores = new AccountInfoRequest(context, gameId);
        stores.getLoginStore().restoreLocalAccount(record.name, record.type);
        // History accounts are optional: without extra, only the guest account is restored.
        if (record.extra != null) {
            stores.getRecordStore().saveAll(LoginInfoUtil.toLoginInfos(record.extra.exLoginInfos));
        }
    }
}
