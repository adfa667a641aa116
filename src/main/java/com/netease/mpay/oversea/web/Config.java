/*
 * Carries settings for registering the web view; the constructor also overwrites the static debug
 * flag, which every instance and the logger share.
 */
package com.netease.mpay.oversea.web;

public class Config {

    public Config(boolean isLandscape, String versionCode, boolean debug, boolean domStorageEnabled) {
        this.isLandscape = isLandscape;
        this.versionCode = versionCode;
        Config.debug = debug;
        this.domStorageEnabled = domStorageEnabled;
    }

    public boolean isLandscape;
    public String versionCode;
    public static boolean debug;
    public boolean domStorageEnabled;
}
