/*
 * Shared SDK name and feature keys used when registering and querying canary features.
 */
package com.netease.ntunisdk.base.canary;

public class CanaryConstants {
    public static final String SDK_NAME = "base";
    public static final String FEATURE_KEY_ASYNC_INIT = "async_init";
    public static final String FEATURE_KEY_COMMON_NET = "common_net";
}
