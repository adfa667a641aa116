/*
 * One callback carries both a status code and a validity flag.
 */
package com.netease.mpay.oversea;

/** Whether a third-party channel's authorization is still valid, with its status code. */
public interface CheckApiAuthCallback {
    void isAuthValid(int errorCode, boolean isValid);
}
