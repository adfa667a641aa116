/*
 * The network layer's failure type: each exception carries an int code. throwUrlException maps
 * common java.net and TLS exceptions to those codes. A UrlException passed in is rethrown
 * unchanged; any other exception is wrapped, with the original kept as the cause and its message
 * as the text.
 */
package com.netease.ntunisdk.core.network;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * A failed fetch with its code: 1 bad URL, 2 unknown host, 3 timeout, 4 bad request (no method or
 * URL), 5 protocol error, 6 TLS failure, 9 connection refused, 12 any other failure.
 */
public class UrlException extends Exception {
    private final int code;

    public UrlException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return getMessage();
    }

    /**
     * Throws e as a UrlException with the code of its kind.
     */
    public static void throwUrlException(Exception e) throws UrlException {
        if (e instanceof UrlException) {
            throw (UrlException) e;
        }
        int code;
        if (e instanceof MalformedURLException) {
            code = 1;
        } else if (e instanceof UnknownHostException) {
            code = 2;
        } else if (e instanceof SocketTimeoutException) {
            code = 3;
        } else if (e instanceof ProtocolException) {
            code = 5;
        } else if (e instanceof SSLException) {
            code = 6;
        } else if (e instanceof ConnectException) {
            code = 9;
        } else {
            // E.g. a plain IOException or a NullPointerException gets 12.
            code = 12;
        }
        // String.valueOf turns a null message into the text "null".
        UrlException urlException = new UrlException(code, String.valueOf(e.getMessage()));
        urlException.initCause(e);
        // The method never returns normally, so callers can rely on it throwing.
        throw urlException;
    }

    @Override
    public String toString() {
        return "UrlException{code=" + code + ", msg=" + getMessage() + "}";
    }
}
