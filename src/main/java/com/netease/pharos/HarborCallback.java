/*
 * Declares one method that carries a success flag and two strings.
 */
package com.netease.pharos;

/**
 * Harbor (probe) result from the native library: success flag, result JSON and extra info.
 */
public interface HarborCallback {
    void onFinish(boolean success, String result, String extra);
}
