/*
 * A two-outcome listener: a typed account on success, no data on failure.
 */
package com.netease.ntunisdk.google;

/** The outcome of Api.signIn: the signed-in account, or a failure. */
public interface SignInCallback<T> {
    void onSuccess(T account);

    void onFailed();
}
