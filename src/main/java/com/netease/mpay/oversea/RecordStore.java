/*
 * Keeps saved login accounts on top of EncryptedStore: orderedKeys gives their order, accountMap
 * gives their AccountRecord, and each write also passes the record's JSON to the superclass. One
 * instance is shared per key, and getInstance builds a new one when a different key is given.
 * save, remove and loadAll also push the map size to the user store's account count.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 本地保存的登录账号历史
 */

public class RecordStore extends EncryptedStore {
    /**
     * Makes loadAll read the persisted entries once, until reset clears it.
     */
    private boolean loaded = false;

    /**
     * orderedKeys holds account ids with the most recent first. accountMap maps each id to its
     * AccountRecord.
     */
    private CopyOnWriteArrayList orderedKeys = new CopyOnWriteArrayList();
    private ConcurrentHashMap accountMap = new ConcurrentHashMap();

    private RecordStore(Context context, String key) {
        super(context, key, "com.netease.mpay.history");
        loadAll();
    }

    private static RecordStore instance = null;

    /**
     * Synchronized on the class so that all threads share one instance; a null key keeps the
     * current instance whatever its key.
     */
    public static RecordStore getInstance(Context context, String key) {
        synchronized (RecordStore.class) {
            if (instance == null) {
                instance = new RecordStore(context, key);
            } else if (key != null && !key.equals(instance.value)) {
                instance.reset();
                instance = new RecordStore(context, key);
            }
            if (instance.noEnabledAccount()) {
                instance.loadAll();
            }
            return instance;
        }
    }

    /**
     * Moves a known uid to the front and refreshes its record from info. An unknown uid is stored
     * at the front only when info.quickLoginEnable is set, so other logins never enter the
     * history.
     */
    public synchronized void save(LoginInfo info) {
        if (info == null) {
            return;
        }
        String key = info.uid;
        if (orderedKeys.contains(key)) {
            removeKey(key);
            orderedKeys.add(0, key);
            AccountRecord localAccount = (AccountRecord) accountMap.get(key);
            if (localAccount != null) {
                localAccount.updateFrom(info);
                accountMap.put(key, localAccount);
                // For a known key the updated JSON goes to the superclass's remove(key, value),
                // while a new key uses matches(key, value).
                remove(key, localAccount.toJsonString());
            }
        } else if (info.quickLoginEnable) {
            AccountRecord localAccount = AccountRecord.fromLoginInfo(info);
            orderedKeys.add(0, key);
            accountMap.put(key, localAccount);
            matches(key, localAccount.toJsonString());
        }
        // Runs whether or not anything changed, including for an unknown uid without quick login.
        SdkContext.getUserStore().updateAccountCount(accountMap.size());
    }

    /**
     * Same ordering as save, but with no quickLoginEnable check and no account count update.
     */
    public synchronized void saveAccount(AccountRecord record) {
        if (record == null) {
            return;
        }
        String key = record.accountId;
        if (orderedKeys.contains(key)) {
            removeKey(key);
            orderedKeys.add(0, key);
            accountMap.put(key, record);
            remove(key, record.toJsonString());
        } else {
            orderedKeys.add(0, key);
            accountMap.put(key, record);
            matches(key, record.toJsonString());
        }
    }

    public synchronized void delete(LoginInfo info) {
        Logger2.debug("QuickLogin[delete]:enter");
        if (info == null) {
            return;
        }
        remove(info.uid);
    }

    /** Drops the account of this uid from the history. */
    public synchronized void remove(String key) {
        if (orderedKeys.contains(key)) {
            Logger2.debug("QuickLogin[delete]:" + key);
            removeKey(key);
            AccountRecord record = (AccountRecord) accountMap.get(key);
            if (record != null) {
                accountMap.remove(key);
            }
            // This calls the contains override below, which strips key from orderedKeys again
            // before asking the superclass.
            contains(key);
        }

        SdkContext.getUserStore().updateAccountCount(accountMap.size());
    }

    /**
     * 是否存在可用的快速登录账号
     */
    public synchronized boolean hasQuickLogin() {
        // Returns true as soon as any listed key has an enabled record; keys with no record are
        // skipped.
        if (orderedKeys == null) {
            return false;
        }
        String key;
        for (Object orderedKey1 : orderedKeys) {
            key = (String) orderedKey1;
            AccountRecord record = (AccountRecord) accountMap.get(key);
            if (record != null) {
                if (record.enable) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void loadAll() {
        if (loaded) {
            return;
        }
        // Uses the superclass lists, not the getAllNames override, which would return orderedKeys
        // itself.
        List values = super.getAll();
        orderedKeys.addAll(super.getAllNames());
        for (Object value : values) {
            String v = (String) value;
            AccountRecord record = AccountRecord.fromJsonString(v);
            String accountId = record.accountId;
            // Records whose accountId is not among the stored names are left out of accountMap.
            if (orderedKeys.contains(accountId)) {
                accountMap.put(record.accountId, record);
                Logger2.debug(v);
            }
        }
        SdkContext.getUserStore().updateAccountCount(accountMap.size());
        loaded = true;
    }

    /**
     * The inverse of hasQuickLogin: true for an empty list, or when no listed record is enabled.
     */
    public synchronized boolean noEnabledAccount() {
        if (orderedKeys == null || orderedKeys.isEmpty()) {
            return true;
        }
        String key;
        for (Object orderedKey : orderedKeys) {
            key = (String) orderedKey;
            AccountRecord record = (AccountRecord) accountMap.get(key);
            if (record != null && record.enable) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the in-memory list and map are cleared; nothing here touches the persisted entries.
     */
    public void reset() {
        if (orderedKeys != null) {
            orderedKeys.clear();
        }
        if (accountMap != null) {
            accountMap.clear();
        }
        loaded = false;
    }

    public AccountRecord getAccount(String uid) {
        // ConcurrentHashMap rejects null keys, so a null or empty uid returns null before the
        // lookup.
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        return (AccountRecord) accountMap.get(uid);
    }

    private synchronized void removeKey(String key) {
        if (TextUtils.isEmpty(key) || orderedKeys == null) {
            return;
        }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing inside the loop is
        // allowed and every duplicate of key is removed.
        for (Object orderedKey : orderedKeys) {
            String s = (String) orderedKey;
            if (s.equals(key)) {
                orderedKeys.remove(s);
            }
        }
    }

    /**
     * Keeps the orderedKeys order and leaves out invalid or disabled records, and keys that have
     * no record.
     */
    public ArrayList getEnabledAccounts() {
        ArrayList accounts = new ArrayList();
        if (orderedKeys != null && accountMap != null) {
            for (Object orderedKey : orderedKeys) {
                String key = (String) orderedKey;
                AccountRecord record = (AccountRecord) accountMap.get(key);
                if (record != null) {
                    if (!record.isInvalid() && record.enable) {
                        accounts.add(record);
                    }
                }
            }
        }
        return accounts;
    }

    @Override
    public synchronized boolean contains(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        removeKey(key);
        return super.contains(key);
    }

    /**
     * Appends new accounts after the existing ones, skips ids already listed, writes each with
     * remove(key, json) as save does for known keys, and does not update the account count.
     */
    public void saveAll(List accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        for (Object account : accounts) {
            AccountRecord record = (AccountRecord) account;
            String key = record.accountId;
            if (orderedKeys.contains(key)) {
                continue;
            }
            accountMap.put(key, record);
            orderedKeys.add(key);
            remove(key, record.toJsonString());
        }
    }

    @Override
    public List getAllNames() {
        return orderedKeys;
    }

}
