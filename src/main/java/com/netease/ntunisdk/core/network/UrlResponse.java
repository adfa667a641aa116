/*
 * Holds one HTTP answer, with its status, body bytes (empty rather than null by default) and
 * headers, and decides which status codes count as success.
 */
package com.netease.ntunisdk.core.network;

import java.util.HashMap;

/**
 * What UrlClient read: status code, body bytes and one value per header.
 */
public class UrlResponse {
    public int code;
    public byte[] content = new byte[0];
    public HashMap<String, String> headers;

    /**
     * 200 and 201 count as success.
     */
    public static boolean isCodeOK(int code) {
        return code == 200 || code == 201;
    }
}
