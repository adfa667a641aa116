/*
 * Shared, mutable static connect and read timeouts, both 15000 ms by default.
 */
package com.netease.mpay.oversea;

public abstract class HttpTimeouts {

    public static int connectTimeoutMs = 15000;
    public static int readTimeoutMs = 15000;
}
