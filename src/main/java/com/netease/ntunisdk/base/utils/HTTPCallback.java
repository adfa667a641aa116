package com.netease.ntunisdk.base.utils;

/**
 * The answer of one HTTPQueue request.
 */
public interface HTTPCallback {
    /**
     * @param result the response body; empty when the request failed
     * @param transParam the request's transParam
     * @return true to take the item off the queue's resend list, false to leave that to the queue
     */
    boolean processResult(String result, String transParam);
}
