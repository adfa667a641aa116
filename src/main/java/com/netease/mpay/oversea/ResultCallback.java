/*
 * Callback that receives a string result on success or on failure.
 */
package com.netease.mpay.oversea;

public interface ResultCallback {
    void onSuccess(String data);

    void onFailure(String data);
}
