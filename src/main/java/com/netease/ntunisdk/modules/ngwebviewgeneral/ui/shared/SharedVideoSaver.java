/*
 * Saves a web video to the system gallery for a JS caller. The URL must be http or https; the
 * video is downloaded to a temp file under the app's external files directory, and on success that
 * file is passed to SaveImageUtil as a video. Results go back as a JSON string with methodId,
 * result and uri through OnSaveResult, keyed by the caller's identifier. The temp file is deleted
 * once the download fails or the gallery save reports back. A disabled call or a null context
 * returns with no callback.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.DownloadUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ImageSaveHelper;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.SaveImageUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UriUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频保存逻辑实现。
 * 负责下载视频到app沙盒并保存到系统相册的流程
 */
public class SharedVideoSaver {

    private static final String TAG = "SharedVideoSaver";
    /**
     * 保存结果回调
     */
    public interface OnSaveResult {
        /**
         * JS 回调
         */
        void onJsCallback(String identifierKey, String data);
    }

    /**
     * Written as methodId into every JSON this class builds, on success and failure alike.
     */
    private static final String SAVE_WEB_VIDEO_METHOD_ID = "saveWebVideo";

    /**
     * 保存网页视频入口
     */
    public void saveWebVideo(final Context mContext, String videoURL, final String identifierKey, boolean enabled,
                             final OnSaveResult callback) {
        // These two early exits send no callback at all, unlike every later failure.
        if (!enabled) {
            return;
        }
        if (mContext == null) {
            return;
        }
        // An empty or non-http(s) URL fails at once with result "failed" and an empty uri, before
        // any directory or file is touched.
        if (TextUtils.isEmpty(videoURL) || !UriUtil.isHttpOrHttps(videoURL)) {
            NgWebviewLog.e(TAG, "saveWebVideo videoURL invalid (only http/https allowed): " + videoURL);
            callbackFailed(identifierKey, "", callback);
            return;
        }

        // getExternalFilesDir returns null when shared storage is unavailable, which is reported
        // as a failure.
        File baseDir = mContext.getExternalFilesDir("ngwebview");
        if (baseDir == null) {
            NgWebviewLog.e(TAG, "saveWebVideo external files dir is null");
            callbackFailed(identifierKey, "", callback);
            return;
        }
        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        // The name is derived by ImageSaveHelper from the URL and the current time in
        // milliseconds, so repeated saves of one URL get separate temp files.
        final String fileName = ImageSaveHelper.generateVideoFileName(videoURL, null, System.currentTimeMillis());
        final File tempFile = new File(baseDir, fileName);
        NgWebviewLog.d(TAG, "saveWebVideo() fileName: " + fileName + ", tempPath: " + tempFile.getAbsolutePath());

        DownloadUtil.download(videoURL, tempFile.getAbsolutePath(), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String downloadPath) {
                // Saves tempFile, the path passed to download, and ignores the downloadPath
                // argument.
                saveToGallery(mContext, tempFile, identifierKey, callback);
            }

            @Override
            public void onDownloading(int progress) {
                // no op
            }

            @Override
            public void onDownloadFailed(String reason) {
                NgWebviewLog.e(TAG, "saveWebVideo download failed: " + reason);
                // The caller is told of the failure before the temp file is removed.
                callbackFailed(identifierKey, "", callback);
                deleteTemp(tempFile);
            }
        });
    }

    private void saveToGallery(Context mContext, final File tempFile, final String identifierKey,
                               final OnSaveResult callback) {
        SaveImageUtil.save(mContext, "video", tempFile.getPath(), "ngwebview", new SaveImageUtil.OnSaveResultListener() {
            @Override
            public void onResult(SaveImageUtil.SaveResult saveResult, String errorMessage) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("methodId", SAVE_WEB_VIDEO_METHOD_ID);
                    // A null saveResult means failure; a success whose uri is null still reports
                    // "success", with an empty uri.
                    if (saveResult != null) {
                        jsonObject.put("result", "success");
                        jsonObject.put("uri", saveResult.uri == null ? "" : saveResult.uri.toString());
                    } else {
                        jsonObject.put("result", "failed");
                        jsonObject.put("uri", "");
                        NgWebviewLog.e(TAG, "saveWebVideo SaveImageUtil failed: " + errorMessage);
                    }
                    if (callback != null) {
                        // On success the payload looks like
                        // {"methodId":"saveWebVideo","result":"success","uri":"<uri>"}; if
                        // building the JSON throws, no callback is sent.
                        callback.onJsCallback(identifierKey, jsonObject.toString());
                    }
                } catch (JSONException e) {
                    NgWebviewLog.e(TAG, "saveWebVideo onResult JSONException: " + e.getMessage());
                } finally {
                    // In finally, so the temp file is removed after the callback and even when
                    // building the JSON throws.
                    deleteTemp(tempFile);
                }
            }
        });
    }

    /**
     * Builds the same JSON shape as the success path with result "failed"; every shown caller
     * passes an empty uri.
     */
    private void callbackFailed(String identifierKey, String uri, OnSaveResult callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", SAVE_WEB_VIDEO_METHOD_ID);
            jsonObject.put("result", "failed");
            jsonObject.put("uri", TextUtils.isEmpty(uri) ? "" : uri);
            if (callback != null) {
                callback.onJsCallback(identifierKey, jsonObject.toString());
            }
        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "saveWebVideo callbackFailed JSONException: " + e.getMessage());
        }
    }

    private void deleteTemp(File tempFile) {
        if (tempFile == null) {
            return;
        }
        try {
            // A file that is already gone is not an error; a failed delete is only logged and
            // leaves the file in place.
            if (tempFile.exists() && !tempFile.delete()) {
                NgWebviewLog.w(TAG, "saveWebVideo deleteTemp failed: " + tempFile.getAbsolutePath());
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "saveWebVideo deleteTemp Exception: " + e.getMessage());
        }
    }
}
