/*
 * TRACKER_URL is a mutable static, so the log server can be changed at runtime. TRACKER_APP_KEY is
 * fixed, and the private constructor blocks instances.
 */
package com.netease.mpay.oversea.trackers;

/**
 * The account SDK's client-log settings: the log server, which the game's CHANNEL_ANALYSIS_HOST
 * prop sets (GameConfig.updateMpayHosts; empty keeps mcount's own), and the key its events are
 * filed under on the account server.
 */
public final class TrackerConsts {
    public static String TRACKER_URL = "";
    public static final String TRACKER_APP_KEY = "mpay_oversea";

    private TrackerConsts() {
    }
}
