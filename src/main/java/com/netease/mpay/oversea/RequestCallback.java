/*
 * A generic callback for a request's outcome, typed by the result it delivers.
 */
package com.netease.mpay.oversea;

/**
 * Result of a LoginTask3: onSuccess with the request's result on the UI thread, or onError with
 * the task's error code and the error.
 */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onError(int code, ErrorInfo error);
}
