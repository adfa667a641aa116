/*
 * Result that carries a navigation target: a tab, a page name, an extras map and a LoginConfig.
 * The setters turn an empty tab or page name into "home", and the page name "bind" turns off back
 * navigation.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.HashMap;

public class NavigationState extends BaseResult {

    private String tab;
    private HashMap extras;
    private String pageName;
    private boolean backAllowed = true;
    private LoginConfig config;

    public void setExtras(HashMap extras) {
        this.extras = extras;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
        // An empty or null name becomes "home" before the "bind" check, so the equals call below
        // never sees null.
        if (TextUtils.isEmpty(pageName)) {
            this.pageName = "home";
        }
        // backAllowed only goes from true to false here; setting a different page name later does
        // not restore it.
        if (this.pageName.equals("bind")) {
            backAllowed = false;
        }
    }

    public String getTab() {
        return tab;
    }

    public HashMap getExtras() {
        return extras;
    }

    public String getPageName() {
        return pageName;
    }

    public LoginConfig getConfig() {
        return config;
    }

    public boolean isSecurityPage() {
        return tab.equals("security_email") || tab.equals("setting") || tab.equals("restore_account");
    }

    public boolean isBackAllowed() {
        return backAllowed;
    }

    public void setTab(String tab) {
        if (TextUtils.isEmpty(tab)) {
            this.tab = "home";
        } else {
            this.tab = tab;
        }
    }

    public void setConfig(LoginConfig config) {
        this.config = config;
    }
}
