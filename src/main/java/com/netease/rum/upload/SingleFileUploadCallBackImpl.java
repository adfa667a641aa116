/*
 * Receives the response code and info for one uploaded file.
 */
package com.netease.rum.upload;

public interface SingleFileUploadCallBackImpl {
    void onFileUploadResult(int code, String info);
}
