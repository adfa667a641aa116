package com.netease.mcount;

public abstract class Constants {
    /**
     * The default config server; MCountKeyData or ClientLogConfigs.setServer replace it.
     */
    public static final String serverUrl = "https://mcount.primary.example";
}
