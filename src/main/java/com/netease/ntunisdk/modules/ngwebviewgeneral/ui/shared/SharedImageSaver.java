/*
 * Fetches an image on a background thread and saves it, reporting a JSON result to the caller. The
 * image is first written into an app-specific folder and then published through SaveImageUtil into
 * the photo store. saveWebImg picks the source: an http or https URL is downloaded along with its
 * content type, and any other non-empty string is decoded as base64. saveImageToPhotos then names,
 * writes and publishes the file. A save that cannot go ahead after the context check reports
 * result failed with an empty uri, and a success reports the uri SaveImageUtil returns.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.BitmapUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ImageSaveHelper;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.SaveImageUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.UriUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共享:保存网页图片逻辑。
 * <p>
 * 图片下载 + 保存到相册。
 */
public class SharedImageSaver {

    private static final String TAG = "SharedImageSaver";
    /**
     * The methodId placed in every result JSON.
     */
    private static final String SAVE_WEB_IMAGE_METHOD_ID = "saveWebImage";

    /**
     * 保存回调接口。
     * 调用方实现此接口以决定回调结果如何传递给 JS。
     */
    public interface OnSaveResult {
        /**
         * 保存完成后的回调。
         *
         * @param identifier  JS 回调标识（原样透传）
         * @param resultJson  JSON 格式结果: {methodId, result, uri}
         */
        void onJsCallback(String identifier, String resultJson);
    }

    /**
     * 从 URL 或 base64 异步下载图片并保存到相册。
     *
     * @param context    上下文
     * @param url        图片 URL 或 base64 数据
     * @param identifier JS 回调标识（原样透传）
     * @param activated  为 false 时不执行保存
     * @param callback   保存完成后的回调（可为 null）
     */
    public void saveWebImg(final Context context,
                           final String url,
                           final String identifier,
                           final boolean activated,
                           final OnSaveResult callback) {
        // An inactive request or a missing context is dropped with no callback.
        if (!activated || context == null) {
            return;
        }
        // Download and decoding run on a new plain thread so the caller is not blocked; exceptions
        // there are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = null;
                    String contentType = null;
                    // An empty url is logged and the bitmap stays null, which still calls
                    // saveImageToPhotos so the page receives failed.
                    if (TextUtils.isEmpty(url) || UriUtil.isHttpOrHttps(url)) {
                        if (TextUtils.isEmpty(url)) {
                            NgWebviewLog.e(TAG, "saveWebImg url and data is null");
                        } else {
                            BitmapUtil.RemoteBitmapResult remoteResult = BitmapUtil.getRemoteBitmapWithContentType(url);
                            bitmap = remoteResult.bitmap;
                            contentType = remoteResult.contentType;
                        }
                    } else {
                        // Anything other than an http or https URL is treated as base64 image
                        // data.
                        bitmap = BitmapUtil.base64ToBitmap(url);
                    }
                    saveImageToPhotos(context, bitmap, identifier, url, contentType, callback);
                } catch (Exception e) {
                    NgWebviewLog.e(TAG, "saveWebImg Exception: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 将 Bitmap 保存到相册。
     *
     * @param context     上下文
     * @param bitmap      要保存的图片（可为 null，null 时回调 failed）
     * @param identifier  JS 回调标识（原样透传）
     * @param callback    保存完成后的回调（可为 null）
     */
    public void saveImageToPhotos(final Context context,
                                  final Bitmap bitmap,
                                  final String identifier,
                                  final String url,
                                  final String contentType,
                                  final OnSaveResult callback) {
        // Without a context no result JSON is built and the callback is never called.
        if (context == null) {
            NgWebviewLog.e(TAG, "saveImageToPhotos context is null");
            return;
        }
        final JSONObject respJSONString = new JSONObject();
        try {
            respJSONString.put("methodId", SAVE_WEB_IMAGE_METHOD_ID);
        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "saveImageToPhotos put methodId JSONException: " + e.getMessage());
        }

        boolean isSaveImg = true;
        if (bitmap == null) {
            isSaveImg = false;
        }

        // Images are first written under the app's external files dir, in the subfolder ngwebview;
        // mkdir creates only that last level.
        File extFilesDir = context.getExternalFilesDir("ngwebview");
        if (extFilesDir == null) {
            NgWebviewLog.e(TAG, "saveImageToPhotos external files dir is null");
            isSaveImg = false;
        } else if (!extFilesDir.exists()) {
            extFilesDir.mkdir();
        }

        File targetFile = null;
        String fileName = null;
        if (isSaveImg) {
            // Downloaded images are named from their URL and content type, and other images from
            // the format extracted from the data string; both names use the current time. An empty
            // name cancels the save.
            if (UriUtil.isHttpOrHttps(url)) {
                fileName = ImageSaveHelper.generateFileName(url, contentType, System.currentTimeMillis());
            } else {
                fileName = ImageSaveHelper.generateFileNameForNonHttp(UriUtil.extractImageFormat(url), System.currentTimeMillis());
            }
            if (TextUtils.isEmpty(fileName)) {
                isSaveImg = false;
            }
        }
        NgWebviewLog.d(TAG, "saveImageToPhotos() fileName: " + fileName);

        if (isSaveImg) {
            targetFile = new File(extFilesDir, fileName);
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(targetFile);
                // The compress format is chosen from the file name's extension, taken from its
                // last dot (a name ending in .png passes .png), and is written at quality 100.
                Bitmap.CompressFormat compressFormat = ImageSaveHelper.determineCompressFormatByExtension(fileName.substring(fileName.lastIndexOf('.')));
                bitmap.compress(compressFormat, 100, outputStream);
                outputStream.flush();
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "saveImageToPhotos Exception: " + e.getMessage());
                // A write failure becomes a failed result below.
                isSaveImg = false;
            } finally {
                // Closed in finally so the stream is released whether or not compress succeeded.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Failed saves are reported here and return before SaveImageUtil is used.
        if (!isSaveImg) {
            try {
                respJSONString.put("result", "failed");
                respJSONString.put("uri", "");
                if (callback != null) {
                    callback.onJsCallback(identifier, respJSONString.toString());
                }
                return;
            } catch (JSONException e) {
                NgWebviewLog.e(TAG, "saveImageToPhotos onJsCallback JSONException: " + e.getMessage());
            }
        }

        final File finalFile = targetFile;
        // Publishes the written file to the shared store with type image and folder ngwebview. The
        // listener reports success with the returned uri, or failed when the result is null.
        SaveImageUtil.save(context, "image", finalFile.getPath(), "ngwebview", new SaveImageUtil.OnSaveResultListener() {
            @Override
            public void onResult(SaveImageUtil.SaveResult result, String errorMsg) {
                try {
                    if (result != null) {
                        respJSONString.put("result", "success");
                        // A result with no uri still counts as success, with an empty uri.
                        respJSONString.put("uri", result.uri != null ? result.uri.toString() : "");
                    } else {
                        respJSONString.put("result", "failed");
                        respJSONString.put("uri", "");
                    }
                    if (callback != null) {
                        callback.onJsCallback(identifier, respJSONString.toString());
                    }
                } catch (Exception e) {
                    NgWebviewLog.e(TAG, "SaveImageUtil.save onResult Exception: " + e.getMessage());
                }
            }
        });
    }
}
