/*
 * Describes one local resource mapping: a page URL, a request URL and the file path that serves
 * it, plus two flags that the URL and path setters derive as a side effect. Calling setPrefixMatch
 * or setDirectory afterwards overrides the derived value, and calling the URL or path setter again
 * recomputes it.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.entity;

import java.io.File;

/**
 * 资源配置
 *
 */
public class ResourceConfig {

    /**
     * 页面url
     */
    String pageUrl;

    /** 请求url*/

    String requestUrl;

    /** 资源文件路径*/
    String filePath;

    /** 是否是目录*/
    boolean isDirectory = false;

    /** 是否是前缀匹配*/
    boolean isPrefixMatch = false;

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        if(requestUrl != null && requestUrl.endsWith("/")) {
            isPrefixMatch = true;
        } else {
            isPrefixMatch = false;
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        // A null path leaves isDirectory at its previous value; otherwise it becomes true if the
        // path is an existing directory on disk or ends in / or \, so "img/" counts even before
        // the folder exists.
        if(filePath != null) {
            isDirectory = new File(filePath).isDirectory() || filePath.endsWith("/") || filePath.endsWith("\\");
        }
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public boolean isPrefixMatch() {
        return isPrefixMatch;
    }

    public void setPrefixMatch(boolean prefixMatch) {
        isPrefixMatch = prefixMatch;
    }

    @Override
    public String toString() {
        return "ResourceConfig{" +
                "pageUrl='" + pageUrl + '\'' +
                ", requestUrl='" + requestUrl + '\'' +
                ", filePath='" + filePath + '\'' +
                ", isDirectory=" + isDirectory +
                ", isPrefixMatch=" + isPrefixMatch +
                '}';
    }
}
