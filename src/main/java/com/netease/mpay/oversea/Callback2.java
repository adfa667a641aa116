package com.netease.mpay.oversea;

/**
 * Callback with a single success outcome that receives an untyped result.
 */
public interface Callback2 {
    void onSuccess(Object result);
}
