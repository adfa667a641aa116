/*
 * A generic one-method listener that receives a call's result of type T.
 */
package com.netease.ntunisdk.google;

/** The answer of a Google Api call. */
public interface CallBack<T> {
    void onFinish(T result);
}
