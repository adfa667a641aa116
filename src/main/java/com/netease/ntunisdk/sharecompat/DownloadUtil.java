/*
 * Downloads a URL into the app's external files directory under a timestamped name, then tries to
 * read the file's MIME type and add a matching extension. download runs this on the calling thread
 * or on a new thread. Either way it passes the final absolute path to the listener, or null if the
 * download failed. downloadVideo can also be called directly; it blocks and returns the path or
 * null.
 */
package com.netease.ntunisdk.sharecompat;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {
    private static final String TAG = DownloadUtil.class.getSimpleName();

    /**
     * The application context is kept instead of the one passed in, so this helper does not hold
     * an Activity alive while a download runs.
     */
    private final Context context;

    public interface OnDownloadListener {
        void onDownload(String path);
    }

    public DownloadUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * When isSync is false the listener is called on the new background thread, not on the
     * caller's thread. The caller must switch threads before touching UI.
     */
    public void download(String videoUrl, boolean isSync, OnDownloadListener onDownloadListener) {
        if (isSync) {
            doDownload(videoUrl, onDownloadListener);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doDownload(videoUrl, onDownloadListener);
                }
            }).start();
        }
    }

    /**
     * The listener is called even on failure, with a null path, so a caller always gets exactly
     * one callback.
     */
    private void doDownload(String videoUrl, OnDownloadListener onDownloadListener) {
        String path = null;
        try {
            path = downloadVideo(videoUrl);
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "doDownload -> e: " + e);
        }

        if (onDownloadListener != null) {
            onDownloadListener.onDownload(path);
        }
    }

    /**
     * Returns the absolute path of the saved file, or null if connecting, reading or writing
     * throws. The network read happens here, so this must not run on the main thread.
     */
    public String downloadVideo(String urlString) {
        InputStream is = null;
        OutputStream os = null;
        File videoCacheFile = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            is = connection.getInputStream();
            // Names the file "uni_share_compat_video_cached_" plus the current time in
            // milliseconds, so repeated downloads do not overwrite each other.
            videoCacheFile = new File(
                    context.getExternalFilesDir(null),
                    "uni_share_compat_video_cached_" + System.currentTimeMillis());
            UniSdkUtils.d(TAG, "downloadVideo -> file path: " + videoCacheFile.getAbsolutePath());
            os = new FileOutputStream(videoCacheFile);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1 at end of stream.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            os.flush();
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "downloadVideo -> e: " + e.getMessage());
            videoCacheFile = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (videoCacheFile == null) {
            return null;
        }
        try {
            String ret = null;
            String videoType = null;
            MediaMetadataRetriever mmr = null;
            // If the MIME type cannot be read, the error is only logged, and the file is kept and
            // returned without an extension.
            try {
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(videoCacheFile.getAbsolutePath());
                videoType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "downloadVideo -> e: " + e);
            } finally {
                try {
                    if (mmr != null) {
                        // MediaMetadataRetriever.close exists only from API 29, so on older
                        // versions it is not called.
                        if (Build.VERSION.SDK_INT >= 29) {
                            mmr.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            UniSdkUtils.d(TAG, "downloadVideo -> videoType: " + videoType);
            // A type such as "video/mp4" renames "…_cached_<millis>" to "…_cached_<millis>.mp4". A
            // non-video type, or a failed rename, keeps the original name and path.
            if (!TextUtils.isEmpty(videoType) && videoType.startsWith("video/")) {
                File file = new File(videoCacheFile.getAbsolutePath() + "." + videoType.substring("video/".length()));
                if (videoCacheFile.renameTo(file)) {
                    videoCacheFile = file;
                }
            }
            ret = videoCacheFile.getAbsolutePath();
            return ret;
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "downloadVideo -> e: " + e);
            return null;
        }
    }
}
