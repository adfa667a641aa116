/*
 * Uploads files to a URL by adding FileRequests to NetProxy. It handles one file, an explicit list
 * of paths, every file in a directory that passes a name and age filter, or a string first written
 * to the app cache directory. Batch methods count per-file network callbacks in the shared mCount
 * field. When that count reaches the batch size they signal onUploadResult(true), whatever the
 * response codes were. Directory scans delete matching files older than the configured expiry in
 * days, and every request is added right after NetProxy.start() is called.
 */
package com.netease.rum.upload;

import android.content.Context;
import android.text.TextUtils;

import com.netease.rum.check.CheckResult;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.net.FileRequest;
import com.netease.rum.net.NetCallbackImpl;
import com.netease.rum.net.NetProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class UploadBase {

    /**
     * Callbacks received so far for the current batch. uploadFromFilter and uploadMultipleFile
     * share it and reset it to 0 whenever either starts a batch, so overlapping batches count into
     * this one field.
     */
    private int mCount = 0;

    /**
     * Returns names (not paths) of files directly in uploadDirPath that contain every filters
     * string, end with fileType and are within the expiry, deleting expired ones. Names are
     * collected inside the FilenameFilter itself, so the array File.list returns is ignored.
     */
    private ArrayList<String> filter(String uploadDirPath, String fileType, String... filters) {
        LogUtil.i("RUM", "UploadBase [filter] start");
        String dirPath = uploadDirPath;
        final ArrayList<String> fileList = new ArrayList<>();

        // Empty inputs give an empty list, never null.
        if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileType)) {
            LogUtil.i("RUM", "UploadBase [filter] param error");
            return fileList;
        }

        File file = new File(dirPath);

        // If the path is not a readable directory, File.list returns null without calling accept,
        // so the list stays empty.
        file.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                LogUtil.i("RUM", "UploadBase [filter] fileName = " + filename);
                try {
                    String fileName = filename;
                    String absoluteFilePath = dir.getAbsolutePath() + File.separator + fileName;
                    File absoluteFile = new File(absoluteFilePath);

                    // Each filter string must appear somewhere in the name, and one miss rejects
                    // the file before the type and age checks, so a non-matching file is never
                    // deleted.
                    if (filters != null) {
                        for (String str : filters) {
                            LogUtil.i("RUM", "UploadBase [filter] arg = " + str);
                            if (!fileName.contains(str)) {
                                return false;
                            }
                        }
                    }

                    if (fileName.endsWith(fileType)) {
                        LogUtil.i("RUM", "UploadBase [filter] 需要上传");
                        long lastModified = absoluteFile.lastModified();
                        long currentTimeMillis = System.currentTimeMillis();
                        // Whole days by integer division: a file modified 36 hours ago gives
                        // 129600000 ms / 86400000 = 1.5, truncated to 1.
                        long day = (currentTimeMillis - lastModified) / 1000 / 60 / 60 / 24;

                        LogUtil.i("RUM", "UploadBase [filter] lastModified = " + lastModified
                                + ", currentTimeMillis=" + currentTimeMillis + ", day=" + day + ", mExpire="
                                + ConfigProxy.getInstance().getConfigData().getExpire());
                        // Strictly greater: with expire 1, that 1-day file is kept, while a
                        // 48-hour-old file (day 2) is deleted and skipped. The delete result is
                        // not checked.
                        if (day > ConfigProxy.getInstance().getConfigData().getExpire()) {
                            LogUtil.i("RUM", "UploadBase [filter] file too old, file delete");
                            absoluteFile.delete();
                            return false;
                        }

                        fileList.add(fileName);
                        return true;
                    }
                    LogUtil.i("RUM", "UploadBase [filter] 不需要上传");
                    return false;
                } catch (Exception e) {
                    LogUtil.i("RUM", "UploadBase [filter] Exception =" + e.toString());
                    e.printStackTrace();
                    return false;
                }
            }
        });

        LogUtil.i("RUM", "UploadProxy [filter] need to zip , fileList=" + fileList.toString());
        return fileList;
    }

    /**
     * Scans uploadDirPath with filter and queues one upload per match. Each file is reported
     * through onFileUploadResult and the batch end through onUploadResult(true).
     */
    public void uploadFromFilter(String uploadDirPath, String fileType, String url,
            final MultipleFileUploadCallBackImpl callback, final String... filters) {
        LogUtil.i("RUM", "UploadProxy [uploadFromFilter] start");
        LogUtil.i("RUM", "UploadProxy [uploadFromFilter] uploadDirPath=" + uploadDirPath + ", fileType="
                + fileType + ", url=" + url);

        CheckResult.getInstance().setUploadModuleCheckCore(1);

        // Invalid parameters return without invoking either callback method.
        if (TextUtils.isEmpty(uploadDirPath) || TextUtils.isEmpty(fileType) || TextUtils.isEmpty(url)
                || callback == null) {
            LogUtil.w("RUM", "UploadProxy [uploadFromFilter] param error");
            return;
        }

        final String dirPath = uploadDirPath;
        final ArrayList<String> list = filter(dirPath, fileType, filters);
        // Reset before any request is queued so the first callback counts from zero.
        mCount = 0;

        if (list != null && list.size() > 0) {
            LogUtil.i("RUM", "UploadProxy [uploadFromFilter] list=" + list.toString());

            for (String fileName : list) {
                // The local path is the directory joined with the name, and the bare name is
                // passed as the second FileRequest argument.
                FileRequest fileRequest = new FileRequest(dirPath + File.separator + fileName, fileName);
                fileRequest.setmUrl(url);
                fileRequest.setmNetCallbackImpl(new NetCallbackImpl() {
                    @Override
                    public void onNetCallback(int code, String fileName) {
                        LogUtil.i("RUM", "EpiDataProxy [uploadFromFilter] code=" + code + ", info=" + fileName);
                        LogUtil.i("RUM", "EpiDataProxy [uploadFromFilter] mCount=" + mCount + ", list.size()="
                                + list.size());
                        // With 3 files, the third callback takes mCount to 3, resets it and
                        // signals completion. Completion fires before that last file's
                        // onFileUploadResult, and it is true even if every code failed.
                        mCount++;
                        if (mCount == list.size()) {
                            mCount = 0;
                            callback.onUploadResult(true);
                        }
                        callback.onFileUploadResult(code, fileName);
                    }
                });
                NetProxy.getInstance().start();
                NetProxy.getInstance().add(fileRequest);
            }
        } else {
            // An empty match list completes synchronously, inside this call.
            LogUtil.i("RUM", "UploadProxy [upload] 没有zip包需要上传");
            mCount = 0;
            callback.onUploadResult(true);
        }
    }

    /**
     * Queues one upload of srcAbsoluteFilePath under desFileName and forwards the network code and
     * info unchanged. Invalid arguments return with no callback.
     */
    public void uploadSingleFile(String srcAbsoluteFilePath, String url, String desFileName,
            final SingleFileUploadCallBackImpl callback) {
        LogUtil.i("RUM", "UploadProxy [uploadSingleFile] start");
        LogUtil.i("RUM", "UploadProxy [uploadSingleFile] srcAbsoluteFilePath=" + srcAbsoluteFilePath + ", url="
                + url + ", desFileName=" + desFileName);

        if (TextUtils.isEmpty(srcAbsoluteFilePath) || TextUtils.isEmpty(url) || TextUtils.isEmpty(desFileName)
                || callback == null) {
            LogUtil.w("RUM", "UploadProxy [uploadSingleFile] param error");
            return;
        }

        FileRequest fileRequest = new FileRequest(srcAbsoluteFilePath, desFileName);
        fileRequest.setmUrl(url);
        fileRequest.setmNetCallbackImpl(new NetCallbackImpl() {
            @Override
            public void onNetCallback(int code, String info) {
                LogUtil.i("RUM", "EpiDataProxy [uploadFromFilter] code=" + code + ", info=" + info);
                callback.onFileUploadResult(code, info);
            }
        });
        NetProxy.getInstance().start();
        NetProxy.getInstance().add(fileRequest);
    }

    /**
     * Works like uploadFromFilter but takes explicit paths with no name filter or expiry check. A
     * null or empty list completes at once.
     */
    public void uploadMultipleFile(final ArrayList<String> absoluteFilePathList, String url,
            final MultipleFileUploadCallBackImpl callback) {
        LogUtil.i("RUM", "UploadProxy [uploadMultipleFile] start");

        if (TextUtils.isEmpty(url) || callback == null) {
            LogUtil.w("RUM", "UploadProxy [uploadMultipleFile] param error");
            return;
        }

        LogUtil.i("RUM", "UploadProxy [uploadMultipleFile] absoluteFilePathList="
                + absoluteFilePathList + ", url=" + url);

        mCount = 0;

        if (absoluteFilePathList != null && absoluteFilePathList.size() > 0) {
            for (String str : absoluteFilePathList) {
                // The remote name is the text after the last separator, so "/data/logs/a.zip"
                // becomes "a.zip". With no separator, lastIndexOf gives -1 and the whole string is
                // used.
                FileRequest fileRequest = new FileRequest(str, str.substring(str.lastIndexOf(File.separator) + 1));
                fileRequest.setmUrl(url);
                fileRequest.setmNetCallbackImpl(new NetCallbackImpl() {
                    @Override
                    public void onNetCallback(int code, String info) {
                        LogUtil.i("RUM", "EpiDataProxy [uploadMultipleFile] code=" + code + ", info=" + info);
                        LogUtil.i("RUM", "EpiDataProxy [uploadMultipleFile] mCount=" + mCount
                                + ", absoluteFilePathList.size()=" + absoluteFilePathList.size());
                        mCount++;
                        // The size is read from the caller's list at each callback, so changing
                        // that list while requests are pending changes when completion fires.
                        if (mCount == absoluteFilePathList.size()) {
                            mCount = 0;
                            callback.onUploadResult(true);
                        }
                        callback.onFileUploadResult(code, info);
                    }
                });
                NetProxy.getInstance().start();
                NetProxy.getInstance().add(fileRequest);
            }
        } else {
            LogUtil.i("RUM", "UploadProxy [uploadMultipleFile] 没有zip包需要上传");
            mCount = 0;
            callback.onUploadResult(true);
        }
    }

    /**
     * Writes contents to desFileName in the context's cache directory, then uploads that file at
     * once if isUploadNow is set. Otherwise the file is only written, and the callback is not
     * called here.
     */
    public void uploadString(Context context, String contents, String url, String desFileName, boolean isUploadNow,
            final SingleFileUploadCallBackImpl callback) {
        LogUtil.i("RUM", "UploadProxy [uploadString] start");
        LogUtil.i("RUM", "UploadProxy [uploadString] contents=" + contents + ", ur=" + url + ", desFileName="
                + desFileName + ", isUploadNow=" + isUploadNow);

        if (context == null || TextUtils.isEmpty(contents) || TextUtils.isEmpty(url) || TextUtils.isEmpty(desFileName)
                || callback == null) {
            LogUtil.w("RUM", "UploadProxy [uploadString] param error");
            return;
        }

        String cacheFilePath = context.getCacheDir().getAbsolutePath();
        // An empty cache path aborts before anything is written.
        if (TextUtils.isEmpty(cacheFilePath)) {
            LogUtil.w("RUM", "UploadProxy [uploadString] cacheFilePath error");
            return;
        }

        // The write result is not checked; the upload below reads the same cache path and name.
        Util.str2File(contents, cacheFilePath, desFileName, false);

        if (isUploadNow) {
            LogUtil.i("RUM", "UploadProxy [uploadString] isUploadNow=" + isUploadNow + ", 立刻触发上传");
            uploadSingleFile(cacheFilePath + File.separator + desFileName, url, desFileName, callback);
        } else {
            LogUtil.i("RUM", "UploadProxy [uploadString] isUploadNow=" + isUploadNow + ", 内存存储到文件，暂时无需上传");
        }
    }
}
