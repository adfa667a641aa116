/*
 * Mutable holder for a response status code, its headers and the raw body bytes.
 */
package com.netease.mpay.oversea;

import java.util.HashMap;

public final class HttpResponse {
    public int code;
    public HashMap headers;
    public byte[] body;
}
