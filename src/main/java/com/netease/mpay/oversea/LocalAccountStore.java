/*
 * Keeps the current local account in two places: encrypted and hex-encoded under "account" in the
 * prefs, and, for accounts whose minorStatus is 102, in an encrypted file list (AccountFileStore)
 * keyed by userId. saveAccount writes the prefs first and then upserts the file list. loadAccount
 * reads the prefs and falls back to the file store only when the prefs hold nothing; an account
 * found there is copied back into the prefs through saveAccount. AccountList is the file's format:
 * a MapCodec map whose entry "0" holds the hex of an encoded list of each account's own bytes.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

class LocalAccountStore extends AccountStoreBase {
    /**
     * The file's account list. toBytes and fromBytes are inverses: the per-account byte arrays are
     * encoded as one list, hexed, and stored as the only map entry "0".
     */
    public static class AccountList {
        private ArrayList<LocalAccount> accounts = new ArrayList<>();

        /**
         * Gives null when the bytes do not decode to a String-to-String map, when decoding throws
         * NullPointerException, or when the map is empty. Otherwise it gives an AccountList that
         * may be empty, because an unreadable "0" entry or an account whose fromBytes is null is
         * dropped rather than failing the whole list.
         */
        public static AccountList fromBytes(byte[] bytes) {
            AccountList accountList = null;
            HashMap map = null;
            try {
                map = MapCodec.castMap((HashMap) MapCodec.decode(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return null;
            } catch (NullPointerException e) {
                Logger2.log(e);
                return null;
            }
            if (map != null && !map.isEmpty()) {
                accountList = new AccountList();
                ArrayList<byte []> accountBytesList = null;
                try {
                    // A ClassCastException here leaves accountBytesList null, so the list comes
                    // out empty instead of null.
                    accountBytesList = MapCodec.castList((ArrayList) MapCodec.decode(DigestUtils.hexToBytes((String) map.remove("0"))), byte[].class);
                } catch (ClassCastException e) {
                }
                accountList.accounts = new ArrayList<>();
                if (accountBytesList != null) {
                    for (byte[] accountBytes : accountBytesList) {
                        LocalAccount account = LocalAccount.fromBytes(accountBytes);
                        if (account != null) {
                            accountList.accounts.add(account);
                        }
                    }
                }
            }
            return accountList;
        }

        public byte[] toBytes() {
            ArrayList<byte[]> list = new ArrayList<>();
            for (LocalAccount account : accounts) {
                byte[] accountBytes = account.toBytes();
                list.add(accountBytes);
            }
            HashMap<String,String> map = new HashMap<>();
            map.put("0", DigestUtils.bytesToHex(MapCodec.encode(list)));
            return MapCodec.encode(map);
        }
    }
    private AccountFileStore fileStore;

    private static class AccountFileStore extends BaseStore {
        private final String accountKey;

        public AccountFileStore(Context context, String storeName, String accountKey) {
            super(context, storeName, "oversea6748624719139167360", false);
            this.accountKey = accountKey;
        }

        /**
         * A null list is not written, so the existing file stays as it was.
         */
        private void writeStore(AccountList accountList) {
            if (accountList == null) {
                return;
            }

            byte[] accountStore = encrypt(accountKey, accountList.toBytes());

            writeBytes(accountStore);
        }

        private AccountList readStore() {
            AccountList store = null;
            // When decrypt gives null, the null reaches fromBytes, and MapCodec.decode turns it
            // into a null list.
            store = readBytes() != null ? AccountList.fromBytes(decrypt(accountKey, readBytes())) : null;
            return store;
        }


        /**
         * Gives the account whose userId equals this store's storeName, and only when its
         * minorStatus is 102. The first userId match ends the search either way, so a match with
         * another status gives null.
         */
        public LocalAccount findAccount() {
            LocalAccount localAccount = null;
            AccountList accountList = readStore();
            if (accountList != null && accountList.accounts != null) {
                for (LocalAccount account : accountList.accounts) {
                    if (account.userId.equals(storeName)) {
                        if(account.minorStatus == 102){
                            localAccount = account;
                        }
                        break;
                    }
                }
            }
            return localAccount;
        }

        /**
         * Replaces the first entry that has the same userId and appends account at the end. When
         * there is no readable file, the new list holds only account. Every call rewrites the
         * whole file.
         */
        public void upsertAccount(LocalAccount account) {
            AccountList accountList = readStore();
            if (accountList != null) {
                for (LocalAccount a : accountList.accounts) {
                    if (a.userId.equals(account.userId)) {
                        // Breaking right after remove keeps the for-each loop from throwing
                        // ConcurrentModificationException.
                        accountList.accounts.remove(a);
                        break;
                    }
                }
            } else {
                accountList = new AccountList();
            }
            accountList.accounts.add(account);
            writeStore(accountList);
        }
    }
    protected  LocalAccountStore(Context context, String storeName){
        super(context,storeName);
        // The file is keyed by the same base-class secretKey as the prefs copy, and named by
        // this.storeName.
        fileStore = new AccountFileStore(context, this.storeName, secretKey);
    }

    /**
     * A null account is ignored. The prefs always get the account, with "version" 1 beside it.
     */
    public void saveAccount(LocalAccount account) {
        if(account == null){
            return;
        }
        byte[] accountStore = encrypt(secretKey, account.toBytes());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version",1);
        editor.putString("account",DigestUtils.bytesToHex(accountStore));
        // apply writes in the background, and the file upsert below does not wait for it.
        editor.apply();

        // Only status-102 accounts reach the file copy, which is the same filter findAccount
        // applies.
        if(account.minorStatus == 102) {
            fileStore.upsertAccount(account);
        }
        Logger2.log("======write=======\n"+account.toString());
    }

    /**
     * An empty or missing "account" entry sends the call to the file store, and a hit there is
     * saved back so that the next call reads the prefs. A non-empty entry that fails to decode
     * returns null without trying the file.
     */
    public LocalAccount loadAccount(){
        String accountStr = prefs.getString("account","");
        LocalAccount account = null;
        if(TextUtils.isEmpty(accountStr)){
            account = fileStore.findAccount();
            if(account != null){
                // Because the found account has status 102, saveAccount also upserts it into the
                // file again.
                saveAccount(account);
            }
            Logger2.log("======read sdcard=======\n"+(account != null ? account.toString() : "local account is null"));
        } else {
            account = decodeAccount(accountStr);
            Logger2.log("======read internal=======\n"+(account != null ? account.toString() : "local account is null"));
        }
        return account;
    }
    /**
     * Gives null for an empty string or when decrypt fails.
     */
    private LocalAccount decodeAccount(String account){
        if(TextUtils.isEmpty(account)){
            return null;
        }
        byte[] ver_ukeyBytes = DigestUtils.hexToBytes(account);
        final byte[] bytes = decrypt(secretKey,ver_ukeyBytes);
        if (bytes == null) {
            return null;
        }
        return LocalAccount.fromBytes(bytes);
    }
}
