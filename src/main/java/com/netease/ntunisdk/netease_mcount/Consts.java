/*
 * String keys shared within this package; the last two give the SDK name and feature key that
 * CanaryHelper uses both to register and to query.
 */
package com.netease.ntunisdk.netease_mcount;

public class Consts {

    public static final String MODE_HAS_MCOUNT_CLIENT_LOG_INITED = "MODE_HAS_MCOUNT_CLIENT_LOG_INITED";

    public static final String METHOD_ID_CLIENT_LOG_STEP_CALLBACK = "ClientLogStepCallback";

    public static final String CLIENTLOG_CALLBACK_STEP_WHITELIST = "CLIENTLOG_CALLBACK_STEP_WHITELIST";

    private static final String INNER_MODE_SECOND_CHANNEL_PREINIT = "INNER_MODE_SECOND_CHANNEL_PREINIT";
    private static final String INNER_MODE_SECOND_CHANNEL_PREINIT_PRIORITY = "INNER_MODE_SECOND_CHANNEL_PREINIT_PRIORITY";

    /* 灰度控制 */
    public static final String CANARY_SDK_NAME = "netease_mcount";
    /**
     * The query in CanaryHelper must pass these same two values as registration did, or it asks
     * about a feature that was never registered.
     */
    public static final String CANARY_FEATURE_DRPF_SPDLOG = "DRPF_SPDLOG";
}
