/*
 * Receives the outcome of ImgManager.uploadImg on the main thread, together with the callback name
 * carried over from UploadInfo.
 */
package com.netease.unisdk.gmbridge5.utils.imgupload;

public interface IUploadFinishListener {
    /** result: the server's answer, "" when the upload failed; callback: the page's JS function. */
    void onFinish(String result, String callback);
}
