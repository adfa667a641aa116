// Stand-in for the DMM online-game ID SDK (com.dmm.android.sdk.olgid, not served): holds the signed-in DMM account.
package com.dmm.android.sdk.olgid;

public class DmmOlgId {
    private static final DmmOlgId INSTANCE = new DmmOlgId();

    private String account;

    public static DmmOlgId getInstance() {
        return INSTANCE;
    }

    public synchronized void logout() {
        account = null;
    }

    /** The signed-in account, after signing one in from the package's name when there is none. */
    public synchronized String account(String packageName) {
        if (account == null) {
            account = "dmm-" + Integer.toHexString(packageName.hashCode());
        }
        return account;
    }
}
