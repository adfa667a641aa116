/*
 * Declares an asynchronous fetch from a URL whose outcome arrives through a callback as either a
 * JSON object or an exception.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core;

import org.json.JSONObject;

/**
 * Remote config fetcher.
 */
public interface IRemoteConfigFetcher {
    interface FetchCallback {
        void onSuccess(JSONObject json);
        void onFailure(Exception exception);
    }

    void fetch(String url, FetchCallback callback);
}
