/*
 * Image gets decoded and saved again; Video and Audio are copied as raw bytes.
 */
package com.netease.ntunisdk.tiktok;

/**
 * 下载类型
 */
public enum DownloadType {
    Image,
    Video,
    Audio
}
