/*
 * Mutable record of one download: url and type are inputs, key is carried along unread by
 * DownLoadTask, and path is filled in afterwards.
 */
package com.netease.ntunisdk.tiktok;

/**
 * 下载项目数据类
 */
public class DownloadItem {

    public DownloadType type;
    public String url;
    public String key;
    public String path;
    public String defaultSuffix;

    public DownloadItem(String url, DownloadType type, String key, String defaultSuffix) {
        this.url = url;
        this.type = type;
        this.key = key;
        this.defaultSuffix = defaultSuffix;
    }
}
