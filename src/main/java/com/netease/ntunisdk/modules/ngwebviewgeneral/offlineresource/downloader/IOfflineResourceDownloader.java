/*
 * Declares the downloader contract: a blocking download-and-save call, and an asynchronous variant
 * that reports each file's result through DownloadCallback. DownloadResult is an immutable outcome
 * built only through three factories: success, skipped (the file already exists) and failure with
 * a message.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.downloader;

import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceData;

import java.io.File;

/**
 * IOfflineResourceDownloader
 * <p>
 * 离线资源下载器抽象接口，定义文件下载能力，与具体实现解耦。
 */
public interface IOfflineResourceDownloader {

    /**
     * 异步下载文件并保存到磁盘，完成后通过回调通知结果。
     *
     * @param file    离线文件信息（包含 URL 和 MD5）
     * @param baseDir 基础目录（用于确定下载文件的存储位置）
     */
    void downloadAsync(OfflineResourceData.OfflineFile file, File baseDir,
                       IOfflineResourceDownloader.DownloadCallback callback);

    /**
     * 同步直接下载文件并保存到磁盘。
     *
     * @param file    离线文件信息（包含 URL 和 MD5）
     * @param baseDir 基础目录（用于确定下载文件的存储位置）
     * @return 下载结果
     */
    IOfflineResourceDownloader.DownloadResult downloadAndSaveSync(OfflineResourceData.OfflineFile file, File baseDir);

    /**
     * 下载操作结果封装类。
     */
    class DownloadResult {
        /**
         * True for both success() and skipped(), so a caller that checks only this flag treats an
         * existing file as downloaded; read skipped to tell the two apart.
         */
        public final boolean success;
        public final boolean skipped;    // 文件已存在，跳过下载但视为成功
        /**
         * Null for both successful states; only failure() sets it.
         */
        public final String errorMsg;

        /**
         * Private, so only the factories create results, and the combination success=false,
         * skipped=true cannot be built.
         */
        private DownloadResult(boolean success, boolean skipped, String errorMsg) {
            this.success = success;
            this.skipped = skipped;
            this.errorMsg = errorMsg;
        }

        public static IOfflineResourceDownloader.DownloadResult success() {
            return new IOfflineResourceDownloader.DownloadResult(true, false, null);
        }

        public static IOfflineResourceDownloader.DownloadResult skipped() {
            return new IOfflineResourceDownloader.DownloadResult(true, true, null);
        }

        public static IOfflineResourceDownloader.DownloadResult failure(String errorMsg) {
            return new IOfflineResourceDownloader.DownloadResult(false, false, errorMsg);
        }
    }

    /**
     * 单个文件下载完成的回调。
     */
    interface DownloadCallback {
        /**
         * 单个文件下载完成时调用。
         *
         * @param url    下载的文件 URL
         * @param result 下载结果
         */
        void onFileCompleted(String url, IOfflineResourceDownloader.DownloadResult result);
    }
}
