/*
 * Holder for one shared constant; being abstract, it is never instantiated.
 */
package com.netease.mcount;

public abstract class Constants {
    /**
     * The config server: none until the app names one (MCountKeyData or
     * ClientLogConfigs.setServer); without one the built-in config stays.
     */
    public static final String serverUrl = "";
}
