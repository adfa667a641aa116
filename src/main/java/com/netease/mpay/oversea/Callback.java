/*
 * Generic one-method callback that delivers a value of type T through onFinish.
 */
package com.netease.mpay.oversea;

/** A single result. */
public interface Callback<T> {
    void onFinish(T result);
}
