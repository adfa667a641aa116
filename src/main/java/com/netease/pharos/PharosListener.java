package com.netease.pharos;

import org.json.JSONObject;

/**
 * Receives Pharos answers. onResult carries probe, QoS and harbor results (keys "policy", "qos",
 * "server"); PharosProxy reports through onNetworkChanged and onPharosServer, which a listener
 * that only needs onResult may leave alone.
 */
public interface PharosListener {

    void onResult(JSONObject result);

    default void onNetworkChanged(JSONObject result) {
    }

    default void onPharosServer(JSONObject result) {
    }
}
