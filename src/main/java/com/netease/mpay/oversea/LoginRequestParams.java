/*
 * Gathers the inputs of a login request: the login list, display account, guest flag, type,
 * version and extra maps. It also holds flags that are set through chainable setters returning
 * this. The two constructors fill different subsets of fields, and fields a constructor does not
 * set keep their declared defaults.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginRequestParams extends BaseSerializable {
    public String version = "01012000";
    public ArrayList loginList;
    public String account;
    public int loginType = 1;
    public boolean guest = false;
    public boolean loginEnabled = true;
    public boolean cancelable = true;
    public HashMap params;
    public HashMap extras;

    public boolean exLogin = false;

    public LoginNoticeConfig alerter;

    /**
     * Leaves params null, exLogin false and version at its default.
     */
    public LoginRequestParams(int loginType, String account, boolean guest, ArrayList loginInfos, HashMap extras) {
        this.loginList = loginInfos;
        this.guest = guest;
        this.account = account;
        this.loginType = loginType;
        this.extras = extras;
    }

    /**
     * Leaves loginType at 1 and extras null.
     */
    public LoginRequestParams(ArrayList exloginInfos, HashMap params, String displayAccount, String version, boolean guest, boolean exLogin) {
        this.loginList = exloginInfos;
        this.account = displayAccount;
        this.params = params;
        this.guest = guest;
        this.exLogin = exLogin;
        // An empty or null version keeps the default instead of overwriting it.
        if (!TextUtils.isEmpty(version)) {
            this.version = version;
        }
    }

    public boolean getGuest() {
        return guest;
    }

    public LoginRequestParams setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public LoginRequestParams setLoginEnabled(boolean loginEnabled) {
        this.loginEnabled = loginEnabled;
        return this;
    }

    public LoginRequestParams setAlerter(LoginNoticeConfig alerter) {
        this.alerter = alerter;
        return this;
    }
}
