package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线包项目条目
 * <p>
 * 每个条目描述一个独立的离线包项目，对应一个 cdnPrefix。
 */
public class OfflineProjectEntry {

    /** 该离线包项目的 CDN 前缀 */
    private final String cdnPrefix;

    /** 页面 URL 白名单列表 */
    private final List<String> pageUrls;

    /** 离线包 JSON（OfflineResourceData）的远程 URL */
    private final String offlineResourceJsonUrl;

    /**
     * @param cdnPrefix               CDN 前缀
     * @param pageUrls                页面白名单
     * @param offlineResourceJsonUrl  离线包 JSON 的远程 URL
     */
    public OfflineProjectEntry(String cdnPrefix, List<String> pageUrls, String offlineResourceJsonUrl) {
        this.cdnPrefix = cdnPrefix;
        // The list is copied, so later changes to the caller's list do not affect this entry; a
        // null list throws NullPointerException here.
        this.pageUrls = new ArrayList<>(pageUrls);
        this.offlineResourceJsonUrl = offlineResourceJsonUrl;
    }

    public String getCdnPrefix() {
        return cdnPrefix;
    }

    /**
     * The returned list is the internal copy itself, so callers can still modify it.
     */
    public List<String> getPageUrls() {
        return pageUrls;
    }

    public String getOfflineResourceJsonUrl() {
        return offlineResourceJsonUrl;
    }

    @Override
    public String toString() {
        return "OfflineProjectEntry{" +
                "cdnPrefix='" + cdnPrefix + '\'' +
                ", pageUrls=" + pageUrls.size() + " urls" +
                ", offlineResourceJsonUrl='" + offlineResourceJsonUrl + '\'' +
                '}';
    }
}
