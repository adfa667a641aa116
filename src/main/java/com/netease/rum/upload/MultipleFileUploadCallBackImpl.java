/*
 * Receives one result per uploaded file and one completion signal per batch.
 */
package com.netease.rum.upload;

public interface MultipleFileUploadCallBackImpl {
    void onUploadResult(boolean result);

    void onFileUploadResult(int code, String fileName);
}
