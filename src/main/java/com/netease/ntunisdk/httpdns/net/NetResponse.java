/*
 * An immutable value built once per response. The getters return exactly what the constructor got,
 * and this class never reads or closes the stream; that is left to whoever consumes the body.
 */
package com.netease.ntunisdk.httpdns.net;

import java.io.InputStream;

/**
 * What NetCenter got for a request: the status code, the request itself and the body stream.
 */
public class NetResponse {
    private final int mStatusCode;
    private final NetRequest mRequest;
    private final InputStream mInputStream;

    public NetResponse(int statusCode, NetRequest request, InputStream inputStream) {
        mStatusCode = statusCode;
        mRequest = request;
        mInputStream = inputStream;
    }

    public int getmStatusCode() {
        return mStatusCode;
    }

    public NetRequest getmRequest() {
        return mRequest;
    }

    public InputStream getmInputStream() {
        return mInputStream;
    }
}
