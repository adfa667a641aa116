/*
 * Receives the outcome of the age page as either its details or an error.
 */
package com.netease.mpay.oversea;

/** Result of the age page: birthday and region, or a failure. */
public interface OnLVUCallback {
    void onSuccess(String birthday, String region);

    void onFailed(int code, String message);
}
