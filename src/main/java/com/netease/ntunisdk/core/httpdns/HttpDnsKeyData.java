/*
 * Registers a key/value in the shared static REGISTERED map when constructed, keyed by prefix plus
 * key. A null prefix counts as none, a null key or value skips registration, and a repeated key
 * overwrites the old value.
 */
package com.netease.ntunisdk.core.httpdns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One key/value registered for the resolver under a prefix; constructing it registers it.
 */
public class HttpDnsKeyData {
    public static final Map<String, String> REGISTERED = new ConcurrentHashMap<>();

    public HttpDnsKeyData(String prefix, String key, String value) {
        if (key != null && value != null) {
            REGISTERED.put((prefix == null ? "" : prefix) + key, value);
        }
    }
}
