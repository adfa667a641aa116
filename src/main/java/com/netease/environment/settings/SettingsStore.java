/*
 * Holds process-wide settings in static fields, split into two groups. The feature flags,
 * replacement text and drop prefix are written through to SettingsPrefs under short keys and read
 * back from it. The signature, host, version, channel, label, update time and mode flags live only
 * in memory and are lost when the process ends. Every persisted accessor goes through
 * getAppContext, so setAppContext should be called first.
 */
package com.netease.environment.settings;

import android.content.Context;

public class SettingsStore {

    private static Context appContext;

    private static String host;
    private static String version;

    private static String channel;
    private static String label;
    private static long lastUpdateTime;

    private static boolean testMode;
    private static boolean debugMode;

    /**
     * These initial values are the fallbacks the getters pass to SettingsPrefs while no value has
     * been saved under their keys.
     */
    private static boolean unEnabled = true;
    private static boolean t2sEnabled = true;
    private static boolean sigEnabled = true;
    private static boolean f2hEnabled = true;
    private static boolean luEnabled = false;

    /**
     * Default for the "rstr" key, used until setReplacementText stores another value.
     */
    private static String replacementText = "***";
    private static String dropPrefix = "";

    private static String signature = "";

    /**
     * The stored preference is passed the static field as its default, so a value saved in an
     * earlier run can take precedence over the field's current value.
     */
    public static boolean isUnEnabled() {
        return SettingsPrefs.getBoolean(getAppContext(), "un", unEnabled);
    }

    public static boolean isT2sEnabled() {
        return SettingsPrefs.getBoolean(getAppContext(), "t2s", t2sEnabled);
    }

    public static boolean isSigEnabled() {
        return SettingsPrefs.getBoolean(getAppContext(), "sig", sigEnabled);
    }

    public static boolean isF2hEnabled() {
        return SettingsPrefs.getBoolean(getAppContext(), "f2h", f2hEnabled);
    }

    public static boolean isLuEnabled(){
        return SettingsPrefs.getBoolean(getAppContext(), "lu",luEnabled);
    }

    /**
     * Each setter updates the static field and saves the same value under the key its getter
     * reads, so both stay in step.
     */
    public static void setUnEnabled(boolean enabled) {
        unEnabled = enabled;
        SettingsPrefs.putBoolean(getAppContext(), "un", unEnabled);
    }

    public static void setT2sEnabled(boolean enabled) {
        t2sEnabled = enabled;
        SettingsPrefs.putBoolean(getAppContext(), "t2s", t2sEnabled);
    }

    public static void setSigEnabled(boolean enabled) {
        sigEnabled = enabled;
        SettingsPrefs.putBoolean(getAppContext(), "sig", sigEnabled);
    }

    public static void setF2hEnabled(boolean enabled) {
        f2hEnabled = enabled;
        SettingsPrefs.putBoolean(getAppContext(), "f2h", f2hEnabled);
    }

    public static void setLuEnabled(boolean enabled){
        luEnabled = enabled;
        SettingsPrefs.putBoolean(getAppContext(), "lu", luEnabled);
    }

    public static String getReplacementText() {
        return SettingsPrefs.getString(getAppContext(), "rstr", replacementText);
    }

    public static void setReplacementText(String str) {
        replacementText = str;
        SettingsPrefs.putString(getAppContext(), "rstr", replacementText);
    }

    public static String getDropPrefix() {
        return SettingsPrefs.getString(getAppContext(), "drpf", dropPrefix);
    }

    public static void setDropPrefix(String str) {
        dropPrefix = str;
        SettingsPrefs.putString(getAppContext(), "drpf", dropPrefix);
    }

    /**
     * Unlike the settings above, this and the following fields are kept only in memory and are
     * never written to SettingsPrefs.
     */
    public static String getSignature() {
        return signature;
    }

    public static void setSignature(String signature) {
        SettingsStore.signature = signature;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        SettingsStore.host = host;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        SettingsStore.testMode = testMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        SettingsStore.debugMode = debugMode;
    }

    public static String getVersion() {
        return version;
    }

    public static void setVersion(String version) {
        SettingsStore.version = version;
    }

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channel) {
        SettingsStore.channel = channel;
    }

    public static String getLabel() {
        return label;
    }

    public static void setLabel(String label) {
        SettingsStore.label = label;
    }

    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public static void setLastUpdateTime(long lastUpdateTime) {
        SettingsStore.lastUpdateTime = lastUpdateTime;
    }


    /**
     * A null context is ignored and leaves any earlier context in place. Only the application
     * context is kept, not the context passed in.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext();
    }

    /**
     * This is null until setAppContext has been given a non-null context, and every persisted
     * getter and setter passes it on as is.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
