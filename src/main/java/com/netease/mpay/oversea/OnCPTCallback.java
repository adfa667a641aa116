/*
 * Callers implement all three methods, and which success form arrives depends on the page that was
 * opened.
 */
package com.netease.mpay.oversea;

/**
 * Result of the child-protection pages: the registered birthday, region and result JSON, or for
 * the pay check whether an age is known (1) or not (0); or a failure.
 */
public interface OnCPTCallback {
    void onSuccess(String birthday, String region, String result);

    void onSuccess(int hasAge);

    void onFailed(int code, String message);
}
