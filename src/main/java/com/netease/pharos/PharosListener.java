package com.netease.pharos;

import org.json.JSONObject;

/**
 * Receives Pharos answers. onResult takes every result (probe "policy", "qos", harbor "server");
 * PharosProxy reports network changes and harbor answers through onNetworkChanged and
 * onPharosServer, which hand them to onResult unless a listener handles them itself.
 */
public interface PharosListener {

    void onResult(JSONObject result);

    default void onNetworkChanged(JSONObject result) {
        onResult(result);
    }

    default void onPharosServer(JSONObject result) {
        onResult(result);
    }
}
