/*
 * Holds constant strings for inter-process messages: two intent action names and the keys for
 * intent extras.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.aidl;

public class IPCConstant {
    public static final String ACTION_INITIALIZE = "com.netease.ngwebview.action.INITIALIZE";
    public static final String ACTION_PRELOAD_OFFLINE_RESOURCE = "com.netease.ngwebview.action.PRELOAD_OFFLINE_RESOURCE";

    /**
     * These extra keys are short names with no prefix. A value is read back only under the same
     * string it was stored with, so renaming a key breaks every sender and receiver that uses it.
     */
    public static final String INTENT_KEY_INIT_CONFIG = "INIT_CONFIG";
    public static final String INTENT_KEY_CANARY_CONFIG = "CANARY_CONFIG";
    public static final String INTENT_KEY_IS_DEBUG = "IS_DEBUG";
    public static final String INTENT_KEY_PUBLISH_AREA = "PUBLISH_AREA";
    public static final String INTENT_KEY_JF_GAME_ID = "JF_GAME_ID";

    public static final String INTENT_KEY_PRELOAD_URLS = "PRELOAD_URLS";
    public static final String INTENT_KEY_FALLBACK_DOMAINS = "FALLBACK_DOMAINS";
}
