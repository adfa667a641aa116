/*
 * HTTPQueue sets responseCode and throwable just before each processResult call, so they describe
 * only the current response.
 */
package com.netease.ntunisdk.base.utils;

/**
 * An HTTPCallback that also learns the HTTP status and the failure of its request.
 */
public abstract class HTTPCallbackExt implements HTTPCallback {
    /** The HTTP status; -1 until a response arrives. */
    public int responseCode = -1;
    public Throwable throwable;
}
