/*
 * Immutable description of one outgoing request: url, HTTP method, body and a type tag, all fixed
 * at construction.
 */
package com.netease.ntunisdk.order_assistant;

/**
 * A request that the guide hands to the host's AsyncProxy; requestType names what it is for
 * (get_config, get_copywriting) and comes back on the response.
 */
public class NetworkRequest {

    /**
     * url and method are stored as given. Nothing here validates them.
     */
    private final String url;
    private final String method;
    private final String body;
    private final String requestType;

    public NetworkRequest(String url, String method, String body, String requestType) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.requestType = requestType;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestType() {
        return requestType;
    }
}
