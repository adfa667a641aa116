/*
 * Downloads one offline resource file with HTTP GET and passes the response stream to the storage
 * layer, which writes it to a local path built from the file's URL and base directory.
 * downloadAsync checks the URL, then runs downloadAndSaveSync on the injected executor and reports
 * the result through the callback. downloadAndSaveSync does nothing when the target file already
 * exists. It rejects non-200 responses and declared lengths above 100 MB, and hands the expected
 * MD5 and the same size cap to storage. Every outcome it returns is a DownloadResult value:
 * IOExceptions are logged and converted, and the connection is disconnected in finally.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.downloader;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor.ITaskExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceData;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.storage.IOfflineResourceStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpOfflineResourceDownloader
 * <p>
 * 离线资源文件下载器（纯工具类，无自动调度逻辑）。
 */
public class HttpOfflineResourceDownloader implements IOfflineResourceDownloader {
    private static final String TAG = "HttpOfflineResourceDownloader";

    /** 连接超时时间（毫秒） */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    /** 读取超时时间（毫秒） */
    private static final int READ_TIMEOUT_MS = 30000;

    /** 下载文件最大大小限制（100 MB），超过此限制将拒绝下载 */
    private static final long MAX_FILE_SIZE = 100 * 1024 * 1024;

    /**
     * Receives the response stream together with the expected MD5 and the size cap; its boolean
     * return alone decides whether the download counts as success or failure.
     */
    private final IOfflineResourceStorage mStorage;
    /**
     * Runs both the download work and the early failure callback, so callbacks are delivered
     * through this executor rather than directly inside downloadAsync.
     */
    private final ITaskExecutor mDownloadExecutor;

    /**
     * 构造方法
     *
     * @param storage          底层文件存储（提供 saveFromStream 等基础 IO 能力）
     * @param downloadExecutor 下载任务执行器
     */
    public HttpOfflineResourceDownloader(IOfflineResourceStorage storage,
                                          ITaskExecutor downloadExecutor) {
        mStorage = storage;
        mDownloadExecutor = downloadExecutor;
    }

    /**
     * {@inheritDoc}
     * <p>提交下载任务到执行器，下载完成后触发回调。
     */
    @Override
    public void downloadAsync(OfflineResourceData.OfflineFile file, File baseDir, DownloadCallback callback) {
        // URL 为空时通过执行器回调失败，不提交下载任务
        String url = file.getUrl();
        // An empty URL is still reported through the executor, so callers get the callback the
        // same way as for a real download; the url argument passed to the callback is "" here.
        if (url == null || url.isEmpty()) {
            if (callback != null) {
                mDownloadExecutor.execute(() ->
                        callback.onFileCompleted("", DownloadResult.failure("URL is null or empty")));
            }
            return;
        }

        // url was read before submission, so the callback reports the URL seen at call time even
        // though downloadAndSaveSync reads file.getUrl() again when it runs.
        mDownloadExecutor.execute(() -> {
            DownloadResult result = downloadAndSaveSync(file, baseDir);
            if (callback != null) {
                callback.onFileCompleted(url, result);
            }
        });
    }

    /**
     * {@inheritDoc}
     * <p>同步下载文件并持久化保存。若目标文件已存在则跳过下载。
     */
    @Override
    public DownloadResult downloadAndSaveSync(OfflineResourceData.OfflineFile file, File baseDir) {
        String urlStr = file.getUrl();
        // Checked again because this method is public and can be called directly, without going
        // through downloadAsync.
        if (urlStr == null || urlStr.isEmpty()) {
            return DownloadResult.failure("URL is null or empty");
        }

        // The path is computed once and cached inside the OfflineFile, so only the first baseDir
        // passed for a given URL takes effect; a null here comes from the path utility or from an
        // unusable URL.
        String filePath = file.getFilePath(baseDir);
        if (filePath == null) {
            return DownloadResult.failure("FilePath is null");
        }

        File targetFile = new File(filePath);
        // 目标文件已存在时跳过下载
        if (targetFile.exists()) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "downloadAndSaveSync: already exists, skipping"
                        + " filePath = " + filePath);
            }
            return DownloadResult.skipped();
        }

        // Declared outside the try so that finally can disconnect even when a later step fails
        // after openConnection.
        HttpURLConnection conn = null;
        try {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "downloadAndSaveSync: starting, url = " + urlStr);
            }

            // A malformed URL throws MalformedURLException, an IOException subclass, so it ends in
            // the catch below as an "IO error" failure.
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoInput(true);

            // Any status other than exactly 200 fails, including other 2xx codes such as 204 or
            // 206, and the message carries the code, e.g. "HTTP 404".
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                OfflineResourceLog.w(TAG, "downloadAndSaveSync: HTTP error, code = " + responseCode
                        + ", url = " + urlStr);
                return DownloadResult.failure("HTTP " + responseCode);
            }

            // 使用 Content-Length 提前拒绝大文件
            long contentLength = conn.getContentLength();
            // getContentLength returns -1 when the length is unknown, and such responses pass this
            // check, leaving the cap to storage. Example: a declared 104857600 (100*1024*1024) is
            // allowed, and 104857601 is rejected.
            if (contentLength > MAX_FILE_SIZE) {
                OfflineResourceLog.w(TAG, "downloadAndSaveSync: Content-Length " + contentLength
                        + " exceeds max " + MAX_FILE_SIZE + ", url = " + urlStr);
                return DownloadResult.failure("File too large: " + contentLength);
            }

            // This method does not close the stream itself; it relies on saveFromStream and on
            // disconnect in finally.
            InputStream inputStream = conn.getInputStream();
            // 同时把大小上限传给存储层
            boolean saved = mStorage.saveFromStream(inputStream, targetFile, file.getMd5(), MAX_FILE_SIZE);

            if (saved) {
                if (OfflineResourceLog.isDebug()) {
                    OfflineResourceLog.d(TAG, "downloadAndSaveSync: success"
                            + ", url = " + urlStr + ", filePath = " + filePath);
                }
                return DownloadResult.success();
            } else {
                return DownloadResult.failure("Save from stream failed");
            }

        } catch (IOException e) {
            // Only IOException is caught here; the message may read "IO error: null" when the
            // exception carries no message.
            OfflineResourceLog.e(TAG, "downloadAndSaveSync: failed, url = " + urlStr, e);
            return DownloadResult.failure("IO error: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
