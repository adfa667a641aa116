/*
 * Receives one result of type T when an operation finishes.
 */
package com.netease.ntunisdk.evonet;

public interface Callback<T> {
    void onFinish(T value);
}
