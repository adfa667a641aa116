package com.netease.mcount.net;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * http request data
 */
public class HttpRequest {
    protected int method;
    protected String url;
    protected HashMap headers;

    protected int connectTimeout;
    protected int readTimeout;
    protected boolean resolveDns;

    /**
     * form data
     */
    protected ArrayList nameValuePairs;

    /**
     * object data
     */
    protected Object objectData;

    /**
     * create request data for posting nameValuePairs
     * @param method GET or POST
     */
    public HttpRequest(int method, String url, HashMap headers, ArrayList nameValuePairs) {
        this.url = url;
        this.nameValuePairs = nameValuePairs;
        this.objectData = null;
        this.method = method;
        this.headers = headers;
        connectTimeout = 30000;
        readTimeout = 30000;
        resolveDns = true;
    }

    /**
     * Timeouts are in milliseconds; the setters return this so calls can be chained after the
     * constructor.
     */
    public HttpRequest setConnectTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public HttpRequest setReadTimeout(int timeout) {
        readTimeout = timeout;
        return this;
    }

    /**
     * create request data for posting data directly
     * @param method GET or POST
     */
    public HttpRequest(int method, String url, HashMap headers, Object objectData) {
        this.url = url;
        this.nameValuePairs = null;
        this.objectData = objectData;
        this.method = method;
        this.headers = headers;
        connectTimeout = 30000;
        readTimeout = 30000;
        resolveDns = true;
    }
}
