/*
 * Mutable holder for one linked account, built from the account string and its login platform;
 * user id, name and phone stay null until a caller fills them.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;

/**
 * Holds one account entry; visible starts true and options starts empty.
 */
public class LinkAccount {

    public String userId;
    public String userName;
    public String phone;
    public boolean visible = true;
    public String account;
    public LoginPlatform loginType;
    public ArrayList options;

    public LinkAccount(String account, LoginPlatform type) {
        this.account = account;
        loginType = type;
        options = new ArrayList();
    }
}
