/*
 * Single-method callback through which a Result is handed back.
 */
package com.netease.mpay.oversea;

public interface DataCallback {
    void onResult(final Result result);
}
