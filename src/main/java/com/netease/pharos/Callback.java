/*
 * Declares one method, onFinish, which takes the result string.
 */
package com.netease.pharos;

/**
 * Result callback handed to the native library: one JSON string per result.
 */
public interface Callback {
    void onFinish(String result);
}
