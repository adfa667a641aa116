/*
 * Declares one method that carries a success flag and the result string.
 */
package com.netease.pharos;

/**
 * Net-lag measurement result from the native library.
 */
public interface NetLagCallback {
    void onFinish(boolean success, String result);
}
