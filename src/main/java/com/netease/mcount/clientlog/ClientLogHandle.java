/*
 * Contract the host implements for ClientLogAgent: a settings lookup with a fallback value, two
 * kinds of transaction id, an on/off switch, and a wrapper that turns a log's text into JSON with
 * shared fields added.
 */
package com.netease.mcount.clientlog;

import org.json.JSONObject;

/**
 * What ClientLogAgent needs from the host SDK: its settings, its transaction ids and the common
 * fields of a client log.
 */
public interface ClientLogHandle {
    String getPropStr(String key, String defaultValue);

    String getTransId();

    /** False when the host has switched client logs off. */
    boolean isEnabled();

    String getUniTransactionId();

    void startUniTransaction();

    /** The log (JSON text, may be empty) with the common fields added. */
    JSONObject wrapClientLogInfo(String logInfo);
}
