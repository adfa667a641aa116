/*
 * Single-method listener; each result arrives as one JSONObject.
 */
package com.netease.pharos;

import org.json.JSONObject;

/**
 * Receives every Pharos answer: probe "policy", "qos", harbor "server" and network changes.
 */
public interface PharosListener {

    void onResult(JSONObject result);
}
