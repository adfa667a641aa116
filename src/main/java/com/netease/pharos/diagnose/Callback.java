/*
 * Receives one finished result of type T from an asynchronous operation.
 */
package com.netease.pharos.diagnose;

/**
     * 回调接口
     */
public interface Callback<T> {
    void onFinish(T result);
}
