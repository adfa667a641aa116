/*
 * Keeps the current login for one game and stores it in several places: encrypted hex in the
 * preferences under "data", an encrypted AccountBundle file through AccountStore, and a
 * LocalAccount through LocalAccountStore. Login records go to RecordStore. getInstance hands out
 * one shared instance and replaces it when another game id is requested. Reads are lazy:
 * getCurrentLogin, getAccount and getLoginType call readLocalData, which prefers the preferences
 * data and falls back to the bundle file or the local account. save writes to every store, while
 * logout, wipeLoginToken, deleteLogin and deleteAccount clear parts of them.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.os.Environment;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginManager2
        extends AccountStoreBase {
    /**
     * Refreshed on every getInstance call. When the preferences hold no data, it decides whether
     * readLocalData consults the AccountStore file.
     */
    private boolean sdcardReady = false;

    /**
     * Shared instance. Its secretKey is also used by AccountStore and decodeLoginInfo for
     * encryption.
     */
    private static LoginManager2 sInstance = null;

    /**
     * Cached current login. It is null until readLocalData or save fills it, and logout and
     * deleteLogin set it back to null.
     */
    private LoginInfo loginInfo;
    /**
     * Account name mirrored from the local account. getAccount returns it and updateLocalAccount
     * compares against it.
     */
    private String account;
    /**
     * Type mirrored from the local account or, when that is UNKNOWN, from the cached login.
     */
    private LoginPlatform loginType = LoginPlatform.UNKNOWN;
    private LocalAccount localAccount;
    private AccountStore accountStore;
    
    private LocalAccountStore localAccountStorage;
    private SettingsStore settingsStore;

    private RecordStore recordStore;

    private LoginManager2(Context context, String gameId) {
        super(context, gameId);
        localAccountStorage = new LocalAccountStore(context, gameId);
        accountStore = new AccountStore(context, gameId);
        settingsStore = SettingsStore.getInstance(context, gameId);
        recordStore = RecordStore.getInstance(context, gameId);
    }

    /**
     * Returns null without touching storage when the game configuration is invalid. Otherwise it
     * loads from storage the first time and then serves the cache.
     */
    public LoginInfo getCurrentLogin() {
        Logger2.log("get", "enter");
        if (!SdkContext.getInstance().isGameConfigValid())
            return null;
        if (loginInfo == null)
            readLocalData();
        Logger2.log("currentLogin:" + (loginInfo != null ? loginInfo.toString() : "loginInfo is null"));
        return loginInfo;
    }

    /**
     * A request for a different game id discards the old instance and its cache. A null game id
     * keeps whatever instance exists.
     */
    public static LoginManager2 getInstance(Context context, String gameId) {
        synchronized (LoginManager2.class) {
            if (sInstance == null) {
                sInstance = new LoginManager2(context, gameId);
            } else if (gameId != null && !gameId.equals(sInstance.storeName)) {
                sInstance = new LoginManager2(context, gameId);
            }
        }
        // Set outside the lock on every call, so a change in the external storage mount is picked
        // up on the next getInstance.
        sInstance.sdcardReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return sInstance;
    }

    /**
     * Seeds a local account only when none is stored yet. Nothing happens when the account is
     * empty and the type is -1. A seeded account gets minor status 102 and age status 2, the
     * defaults used throughout this class.
     */
    public void restoreLocalAccount(String account, int lastLoginType) {

        Logger2.log("restoreLocalAccount: account = " + account + ", lastLoginType = " + lastLoginType);

        if (TextUtils.isEmpty(account) && lastLoginType == -1)
            return;

        if (localAccount == null) {
            localAccount = localAccountStorage.loadAccount();
        }

        if (localAccount != null) {
            return;
        }
        this.account = account;
        this.loginType = LoginPlatform.fromCode((int) lastLoginType);
        localAccount = new LocalAccount(storeName, account, (int) lastLoginType, 102, 2);
        localAccountStorage.saveAccount(localAccount);
    }

    /**
     * Order of sources: the encrypted preferences data first. If that is empty and storage is
     * mounted, the bundle entry for this game (only with minor status 102). If empty and not
     * mounted, the local account. When the preferences were empty, the result is copied into the
     * local account. A login still missing is rebuilt from the local account, and an UNKNOWN type
     * is taken from the login.
     */
    private void readLocalData() {
        synchronized (this) {
            String data = prefs.getString("data", "");
            // Defaults to 1, the version that save writes.
            int version = prefs.getInt("version", 1);
            if (TextUtils.isEmpty(data)) {
                Logger2.log("local data is null");
                if (sdcardReady) {
                    Logger2.log("isSdcardReady");
                    LocalAccount record = accountStore.findLocalAccount();
                    // Entries whose minor status is not 102 are ignored, so no login is built from
                    // them.
                    if ((record != null) && (record.minorStatus == 102)) {
                        loginInfo = new LoginInfo.LoginInfoBuilder("", null, null, record.account, LoginPlatform.fromCode(record.accountType), null, null, true)
                                .setSecurityEmail("")
                                .setMinorStatus(record.minorStatus)
                                .setIsoCode("")
                                .setAgeStatus(record.ageStatus)
                                .build();
                    }
                    // Loaded after the bundle entry so that account and loginType can still come
                    // from the local account.
                    loadLocalAccount();
                } else {
                    Logger2.log("start to load inner data");
                    loadLocalAccount();

                    if (localAccount != null) {
                        Logger2.log("create loginInfo from local account");
                        loginInfo = new LoginInfo.LoginInfoBuilder("", null, null, localAccount.account, loginType, null, null, true)
                                .setSecurityEmail("")
                                .setIsoCode("")
                                .build();
                    }
                }
            } else {
                Logger2.log("load local data");
                loginInfo = decodeLoginInfo(data, version);
                loadLocalAccount();
            }

            // The recovered login is copied into the local account only when the preferences held
            // nothing; decoded preferences data is not written back here.
            if (TextUtils.isEmpty(data)) {
                updateLocalAccount(loginInfo);
            }

            // Last fallback: a login built only from the local account's name and type, with an
            // empty email and iso code.
            if ((loginInfo == null) && (localAccount != null)) {
                Logger2.log("create loginInfo from local account[final]");
                loginInfo = new LoginInfo.LoginInfoBuilder("", null, null, localAccount.account, loginType, null, null, true)
                        .setSecurityEmail("")
                        .setIsoCode("")
                        .build();
            }

            if ((loginType == null) || (loginType == LoginPlatform.UNKNOWN)) {
                if (loginInfo != null) {
                    loginType = loginInfo.type;
                }
            }
            Logger2.log("======read=======\n" + (loginInfo != null ? loginInfo.toString() : "loginInfo is null") + ",lastLoginType:" + (loginType != null ? loginType.getTypeName() : "unknown"));
        }
    }

    /**
     * Loads the stored local account once, then copies its name (when not empty) and its type into
     * the mirrors. A null or UNKNOWN type is then replaced by the cached login's type.
     */
    private void loadLocalAccount() {
        synchronized (this) {
            if (localAccount == null) {
                localAccount = localAccountStorage.loadAccount();
            }
            if (localAccount != null) {
                if (!TextUtils.isEmpty(localAccount.account))
                    this.account = localAccount.account;
                this.loginType = LoginPlatform.fromCode(localAccount.accountType);
            }
            if ((loginType == null) || (loginType == LoginPlatform.UNKNOWN)) {
                if (loginInfo != null) {
                    loginType = loginInfo.type;
                }
            }
        }
    }
    
    /**
     * Skips the write when account, type, minor status and age status already match. Otherwise it
     * saves a new LocalAccount with the login's type.
     */
    private void updateLocalAccount(LoginInfo loginInfo) {
        if (loginInfo == null) {
            return;
        }
        if ((account != null)
            && (account.equals(loginInfo.account))
            && (loginType == loginInfo.type)
            && (localAccount.minorStatus == loginInfo.minorStatus)
            && (localAccount.ageStatus == loginInfo.ageStatus)) return;
        
        // The defaults 102 and 2 apply when no local account exists yet. For example, a login with
        // account "a" and minor status 101 is stored as ("a", its type, 101, its age status),
        // because its non-empty account replaces both defaults.
        int minorStatus = localAccount != null ? localAccount.minorStatus : 102;
        int ageStatus = localAccount != null ? localAccount.ageStatus : 2;
        
        // An empty account in loginInfo keeps the previous account and its minor and age status, while
        // the login type is still replaced.
        if (!TextUtils.isEmpty(loginInfo.account)) {
            account = loginInfo.account;
            minorStatus = loginInfo.minorStatus;
            ageStatus = loginInfo.ageStatus;
        }
        loginType = loginInfo.type;
        localAccount = new LocalAccount(storeName, account, loginType.getCode(), minorStatus, ageStatus);
        localAccountStorage.saveAccount(localAccount);
    }

    public LoginInfo getLoginInfo() {
        return getCurrentLogin();
    }

    /**
     * Order of writes: the cache and the record store first, then the encrypted hex in the
     * preferences (version 1), the bundle file (only for minor status 102), the local account, and
     * last the bind state. A null login is ignored.
     */
    public void save(LoginInfo loginInfo) {
        synchronized (this) {
            if (loginInfo == null) {
                return;
            }
            Logger2.log("save", loginInfo.toString());
            this.loginInfo = loginInfo;
            addRecord(loginInfo);
            byte[] data = encrypt(sInstance.secretKey, loginInfo.serialize());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version", 1);
            editor.putString("data", DigestUtils.bytesToHex(data));
            // apply writes asynchronously; the cache was already updated above, so reads in this
            // process see the new login at once.
            editor.apply();
            accountStore.saveAccount(this.loginInfo);
            updateLocalAccount(this.loginInfo);
            syncToServer(this.loginInfo);
            Logger2.log("======write=======\n" + (this.loginInfo != null ? this.loginInfo.toString() : "loginInfo is null"));
        }
    }

    /**
     * Marks the login's uid as bound in the stored settings, then copies the resulting bound flag
     * into the SDK settings' confirmed flag.
     */
    private void syncToServer(LoginInfo loginInfo) {
        // The bind state is only touched until a login has been confirmed; once confirmed the
        // bound account is no longer updated.
        if (!SdkContext.getSettings().confirmed) {
            AccountBindState settings = settingsStore.load();
            settings.bind(loginInfo.uid, true);
            settingsStore.save(settings);
            SdkContext.getSettings().confirmed = settings.bound;
        }
    }

    /**
     * Turns the hex text back into bytes, decrypts them with the shared key and deserializes the
     * result. Bad hex or a failed decryption gives null, which readLocalData treats as no stored
     * login.
     */
    private LoginInfo decodeLoginInfo(String data, int version) {
        byte[] temp;
        byte[] loginData = DigestUtils.hexToBytes(data);
        if (loginData == null) {
            return null;
        }
        if ((temp = decrypt(sInstance.secretKey, loginData)) != null) {
            return LoginInfo.deserialize(temp);
        }
        return null;
    }

    /**
     * A missing local account triggers a full readLocalData, so the cached login may also be
     * loaded as a side effect.
     */
    public String getAccount() {
        if (localAccount == null) {
            readLocalData();
        }
        return this.account;
    }

    /**
     * Same lazy load as getAccount. It may return UNKNOWN, or null if the stored type code does
     * not map to a platform.
     */
    public LoginPlatform getLoginType() {
        if (localAccount == null) {
            readLocalData();
        }
        return this.loginType;
    }

    /**
     * Guest logins are kept with the token and third-party id cleared and hasLogout set. Other
     * logins reset the local account to type 0 with the default statuses, drop the cache and the
     * preferences data, and remove the bundle entry. Returns the login as read before logout,
     * which for guests has been changed in place.
     */
    public synchronized LoginInfo logout() {
        Logger2.log("logout", "enter");
        
        SdkContext.getUserStore().getAccountStore().release();

        LoginInfo currentInfo = getCurrentLogin();

        if ((currentInfo != null) && (LoginPlatform.GUEST == currentInfo.type)) {
            currentInfo.token = null;
            currentInfo.thirdPartyId = null;
            currentInfo.hasLogout = true;
            save(currentInfo);
        } else {
            if (localAccount != null) {
                localAccount.accountType = 0;
                localAccount.minorStatus = 102;
                localAccount.ageStatus = 2;
                localAccountStorage.saveAccount(localAccount);
            }

            loginInfo = null;
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("data");
            editor.apply();
            accountStore.removeAccount();
        }
        
        Logger2.log("======logout=======\n" + (loginInfo != null ? loginInfo.toString() : "loginInfo is null"));
        return currentInfo;
    }

    /**
     * Clears the token and third-party id but keeps the account. save runs only when a token is
     * present, so an empty token causes no write.
     */
    public void wipeLoginToken() {
        Logger2.log("wipeLoginToken", "enter");

        SdkContext.getUserStore().getAccountStore().release();

        LoginInfo currentInfo = getCurrentLogin();

        if ((currentInfo != null) && !TextUtils.isEmpty(currentInfo.token)) {
            currentInfo.token = null;
            currentInfo.thirdPartyId = null;
            save(currentInfo);
        }
        // Reassigned even when nothing was saved; with an invalid game configuration this sets the
        // cache to null.
        loginInfo = currentInfo;
    }

    /**
     * Removes the login from the cache, the preferences and the bundle file, blanks the local
     * account if it holds the same name, and deletes its record. Unlike logout, guests get no
     * special case.
     */
    public synchronized void deleteLogin(LoginInfo loginInfo) {
        if (loginInfo == null) {
            return;
        }
        Logger2.log("delete", loginInfo.toString());
        this.loginInfo = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("data");
        editor.apply();
        accountStore.removeAccount();
        removeAccount(loginInfo.account);
        recordStore.delete(loginInfo);
    }

    /**
     * If the cached login uses this account, it is saved again with a null account;
     * updateLocalAccount then keeps the previous local name but takes the login's type.
     * removeAccount then blanks the local account.
     */
    public synchronized void deleteAccount(String account) {

        if (TextUtils.isEmpty(account))
            return;
        if ((loginInfo != null) && (account.equals(loginInfo.account))) {
            loginInfo.account = null;
            save(loginInfo);
        }
        removeAccount(account);
    }
    
    /**
     * Acts only when the name matches the current account. It then stores an empty local account
     * with type 0 and the defaults 102 and 2.
     */
    private void removeAccount(String account) {
        if (TextUtils.isEmpty(account))
            return;
        if (account.equals(this.account)) {
            this.account = null;
            localAccount = new LocalAccount(storeName, null, 0, 102, 2);
            localAccountStorage.saveAccount(localAccount);
        }
    }

    public void addRecord(LoginInfo item) {
        recordStore.save(item);
    }

    public void addRecords(List records) {
        saveRecords(records);
    }

    /**
     * Each element is cast to LoginInfo. A different element throws ClassCastException partway
     * through, and the records before it stay saved.
     */
    public void saveRecords(List records) {
        for (Object r : records) {
            addRecord((LoginInfo) r);
        }
    }

    /**
     * Encrypted bundle holding one LocalAccount per game id (its userId), stored in a file named after the game.
     */
    static class AccountStore extends BaseStore {
        /**
         * One file per game, named "mpay_oversea_sdk_" followed by the game id.
         */
        AccountStore(Context context, String gameId) {
            super(context, gameId, "mpay_oversea_sdk_" + gameId, false);
        }

        private void saveBundle(AccountBundle bundle) {
            if (bundle == null)
                return;

            // Uses the key of the shared LoginManager2 instance.
            byte[] data = encrypt(sInstance.secretKey, bundle.encode());
            writeBytes(data);
        }

        private AccountBundle loadBundle() {
            // A missing file gives null; otherwise the file is read again, decrypted and decoded.
            return readBytes() != null ? AccountBundle.decode(decrypt(sInstance.secretKey, readBytes())) : null;
        }

        void saveAccount(LoginInfo loginInfo) {
            // Only logins with minor status 102 are written; any other login leaves the file as it
            // is.
            if (loginInfo != null && loginInfo.minorStatus == 102) {
                LocalAccount la = new LocalAccount(storeName, loginInfo.account, loginInfo.type.getCode(), loginInfo.minorStatus, loginInfo.ageStatus);
                AccountBundle bundle = loadBundle();
                if (bundle != null) {
                    // Removes an existing entry with the same userId before appending, so each
                    // user id appears once and the newest entry is last.
                    for (LocalAccount existing : (ArrayList<LocalAccount>) bundle.accounts) {
                        if (existing.userId.equals(la.userId)) {
                            bundle.accounts.remove(existing);
                            break;
                        }
                    }
                } else {
                    bundle = new AccountBundle();
                }
                bundle.accounts.add(la);
                saveBundle(bundle);
            }
        }

        /**
         * Looks up the entry whose userId equals this store's name, and returns it only when its
         * minor status is 102.
         */
        LocalAccount findLocalAccount() {
            AccountBundle bundle = loadBundle();
            if (bundle != null && bundle.accounts != null) {
                for (LocalAccount account : (ArrayList<LocalAccount>) bundle.accounts) {
                    if (account.userId.equals(storeName)) {
                        return account.minorStatus == 102 ? account : null;
                    }
                }
            }
            return null;
        }

        /**
         * Deletes the entry for this store's name and rewrites the file. With no match, the file
         * is left untouched.
         */
        void removeAccount() {
            AccountBundle bundle = loadBundle();
            if (bundle == null)
                return;
            for (LocalAccount account : (ArrayList<LocalAccount>) bundle.accounts) {
                if (account.userId.equals(storeName)) {
                    bundle.accounts.remove(account);
                    saveBundle(bundle);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same two-level encoding as RecordList: each account becomes bytes, MapCodec encodes
     * the list, the list is stored as hex under key "0" of a map, and the map is encoded again.
     */
    static class AccountBundle {
        public ArrayList accounts = new ArrayList();

        public byte[] encode() {
            ArrayList list = new ArrayList();
            if (this.accounts != null) {
                for (LocalAccount account : (ArrayList<LocalAccount>) this.accounts) {
                    list.add(account.toBytes());
                }
            }
            byte[] data = MapCodec.encode(list);
            HashMap map = new HashMap();
            map.put("0", DigestUtils.bytesToHex(data));
            return MapCodec.encode(map);
        }

        /**
         * Returns null when the outer data is not a string map or the map is empty. An unreadable
         * inner list gives an empty bundle rather than null, and accounts that fail to parse are
         * dropped.
         */
        public static AccountBundle decode(byte[] data) {
            HashMap temp;
            try {
                temp = MapCodec.castMap((HashMap) MapCodec.decode(data), String.class, String.class);
            }
            catch (ClassCastException e) {
                return null;
            }
            catch (NullPointerException e) {
                Logger2.log(e);
                return null;
            }
            if ((temp == null) || temp.isEmpty()) return null;
            AccountBundle record = new AccountBundle();
            ArrayList accounts = null;
            try {
                accounts = MapCodec.castList((ArrayList) MapCodec.decode(DigestUtils.hexToBytes((String) temp.remove("0"))), byte[].class);
            }
            catch (Exception e) {
            }
            if (accounts != null) {
                for (byte[] item : (ArrayList<byte[]>) accounts) {
                    LocalAccount account = LocalAccount.fromBytes(item);
                    if (account != null) {
                        record.accounts.add(account);
                    }
                }
            }
            return record;
        }
    }
}
