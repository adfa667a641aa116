/*
 * Declares one method that receives the changed state as a string.
 */
package com.netease.pharos;

/**
 * Network change notice from the native library, as JSON.
 */
public interface NetworkChangedCallback {
    void onChanged(String result);
}
