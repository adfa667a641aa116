/*
 * Base class that HttpUtil.post fills in and invokes once per request, on the worker thread.
 */
package com.netease.ntunisdk.ngbillingassistant.utils;

/**
 * Answer of an HttpUtil request: processResult gets the response body (empty on failure) and the
 * tag the request was sent with; throwable holds the failure, if any.
 */
public abstract class HttpCallback {

    /**
     * HttpUtil only writes this on failure and never clears it.
     */
    public Throwable throwable;

    public abstract void processResult(String result, String transParam);
}
