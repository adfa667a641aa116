/*
 * Holds a name, a uid and a raw accounts list, all set once by the constructor and only read back
 * through getters, on top of BaseSerializable.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;

public class AccountsInfo extends BaseSerializable {
    private String name;
    private String uid;
    private ArrayList accounts;

    public AccountsInfo(String name, String uid, ArrayList accounts) {
        this.accounts = accounts;
        this.name = name;
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public ArrayList getAccounts() {
        return accounts;
    }
}
