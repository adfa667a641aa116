/*
 * Sends every fetch to one static UrlClient created when the class loads, so all callers share it.
 */
package com.netease.ntunisdk.core.network;

/**
 * Static entry to UrlClient: one shared client for every caller.
 */
public class FetchUrl {
    private static final UrlClient CLIENT = new UrlClient();

    public static UrlResponse fetchUrl(UrlRequest request) throws UrlException {
        return CLIENT.fetch(request);
    }
}
