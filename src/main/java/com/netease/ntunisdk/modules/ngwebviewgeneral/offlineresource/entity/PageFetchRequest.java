package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity;

/**
 * PageFetchRequest — 主页面 URL fetch 请求的输入参数封装。
 * <p>
 * 将 fetch 请求所需的参数收拢到一个不可变对象中。
 */
public class PageFetchRequest {

    /** 页面 URL */
    private final String mPageUrl;

    /** 是否需要下载离线包 */
    private final boolean mNeedDownload;

    /**
     * 构造 fetch 请求参数
     *
     * @param pageUrl      页面 URL
     * @param needDownload 是否需要下载离线包
     */
    public PageFetchRequest(String pageUrl, boolean needDownload) {
        // Both values are fixed at construction; a null pageUrl is stored as is without any check.
        mPageUrl = pageUrl;
        mNeedDownload = needDownload;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    public boolean isNeedDownload() {
        return mNeedDownload;
    }

    @Override
    public String toString() {
        return "PageFetchRequest{pageUrl='" + mPageUrl + "', needDownload=" + mNeedDownload + "}";
    }
}
