/*
 * Receives upload progress as an amount so far against a total.
 */
package com.netease.ntunisdk.evonet;

public interface UploadProgressCallback {
    void onProgress(long progress, long total);
}
