/*
 * Only GET and POST exist; methodName is the request-line text and matches each constant's name.
 */
package com.netease.ntunisdk.core.network;

/**
 * Request methods UrlClient sends; methodName is what goes on the request line.
 */
public enum UrlMethod {
    GET("GET"),
    POST("POST");

    public final String methodName;

    UrlMethod(String methodName) {
        this.methodName = methodName;
    }
}
