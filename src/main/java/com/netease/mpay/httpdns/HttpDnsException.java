/*
 * Carries the numeric failure code both as a field and inside the message text.
 */
package com.netease.mpay.httpdns;

/**
 * A failed HTTP-DNS fetch: 1 encoding, 2 connection, 3 I/O, 4 bad address or protocol, 8 TLS,
 * 9 internal.
 */
public final class HttpDnsException extends Exception {
    public final int code;

    public HttpDnsException(int code) {
        super("httpdns error " + code);
        this.code = code;
    }
}
