package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity;

/**
 * ProjectFetchRequest — 离线资源项目 fetch 请求的输入参数封装。
 * <p>
 * 将 jsonUrl 和 needDownload 聚合到一个不可变对象中。
 */
public class ProjectFetchRequest {

    /** 离线资源 JSON URL */
    private final String mJsonUrl;

    /** 是否下载缺失文件到本地 */
    private final boolean mNeedDownload;

    /**
     * 构造 fetch 请求参数。
     *
     * @param jsonUrl       离线资源 JSON URL
     * @param needDownload  是否下载缺失文件到本地
     */
    public ProjectFetchRequest(String jsonUrl, boolean needDownload) {
        // Both values are fixed at construction; jsonUrl is neither checked nor normalized here.
        this.mJsonUrl = jsonUrl;
        this.mNeedDownload = needDownload;
    }

    public String getJsonUrl() {
        return mJsonUrl;
    }

    public boolean isNeedDownload() {
        return mNeedDownload;
    }

    @Override
    public String toString() {
        return "ProjectFetchRequest{jsonUrl='" + mJsonUrl + "', needDownload=" + mNeedDownload + "}";
    }
}
