/*
 * A plain mutable record: all fields are public, start as null or 0, and are filled and read
 * directly by the code that uses them.
 */
package com.netease.mpay.oversea;

/**
 * The result of the last host speed test (HostSpeedTester): the fastest account-server host, the
 * default host then, the server list's version it was chosen from, and when it expires.
 */
public class LoginRecord {
    public String host;
    public String defaultHost;
    public String cursor;
    public long expireTime;
}
