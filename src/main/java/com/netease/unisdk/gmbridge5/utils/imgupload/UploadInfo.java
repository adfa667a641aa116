/*
 * Parses the page's upload request URL into the target address and the JS callback name that
 * ImgManager.uploadImg uses.
 */
package com.netease.unisdk.gmbridge5.utils.imgupload;

import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UriUtil;

/**
 * The page's upload request csa/upload/image?url=...&callback=...: where the image goes and which
 * page function hears the answer.
 */
public class UploadInfo {
    public String uploadUrl;
    public String callback;

    public static UploadInfo obtain(String remoteUrl) {
        UploadInfo info = new UploadInfo();
        // Whatever UriUtil returns for a missing parameter is stored as-is; uploadImg treats a
        // null uploadUrl as a failed upload.
        info.uploadUrl = UriUtil.getQueryParameter(remoteUrl, "url");
        info.callback = UriUtil.getQueryParameter(remoteUrl, "callback");
        return info;
    }

    @Override
    public String toString() {
        return "UploadInfo{uploadUrl=" + uploadUrl + ", callback=" + callback + "}";
    }
}
