/*
 * Immutable name and value. UrlRequest URL-encodes both when appending them and reads a null as
 * empty.
 */
package com.netease.ntunisdk.core.network;

/**
 * One query or form parameter.
 */
public class KeyValuePair {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
