package com.netease.mpay.oversea;

/**
 * Callback with a single success outcome that receives the result.
 */
public interface Callback2<T> {
    void onSuccess(T result);
}
