/*
 * Receives the finished download result, invoked on a pool thread.
 */
package com.netease.ntunisdk.tiktok;

/**
 * 下载回调接口
 */
public interface DownloadCallback<T> {

    void onFinish(T data);
}
