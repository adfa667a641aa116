/*
 * Copies a local image or video file into the shared media collection, under Pictures or Movies
 * plus a subfolder, and reports the outcome to a callback. doSave runs the steps in order:
 * insertUri creates a uniquely named MediaStore row, writeDataToUri streams the file's bytes into
 * it, and on Android Q and later the pending flag is cleared. checkUri then reads back the stored
 * path, and a media-scan broadcast goes out before the listener hears of success.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class SaveImageUtil {

    private final static String TAG = "Saver";

    public static class SaveResult {
        public Uri uri;
        public String path;
    }

    public interface Type {
        String IMAGE = "image";
        String VIDEO = "video";
    }

    public static void save(Context context, String type, String path, String folderName, OnSaveResultListener listener) {
        context = context.getApplicationContext();
        // When called on the main thread, the work moves to a new thread; otherwise it runs on the
        // caller's thread, so the listener never runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final Context finalContext = context;
            final String finalType = type;
            final String finalPath = path;
            final String finalFolderName = folderName;
            final OnSaveResultListener finalListener = listener;
            new Thread(() -> doSave(finalContext, finalType, finalPath, finalFolderName, finalListener)).start();
        } else {
            doSave(context, type, path, folderName, listener);
        }
    }

    /**
     * Filled by getAppName on its first successful lookup; a failed lookup leaves it null so the
     * next call retries.
     */
    private static String appName;

    private static void doSave(Context context, String type, String path, String folderName, OnSaveResultListener listener) {
        try {
            NgWebviewLog.d(TAG, "ds", "thread name", Thread.currentThread().getName());
            NgWebviewLog.d(TAG, "ds", "type", type, "path", path);
            Uri uri = insertUri(context, type, path, folderName, listener);
            // insertUri has already reported why no row was created.
            if (uri == null) return;
            if (writeDataToUri(context, path, uri)) {
                // The row was inserted with IS_PENDING set to 1, which hides it while the bytes
                // are written; setting it to 0 publishes the finished file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues update = new ContentValues();
                    update.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    context.getContentResolver().update(uri, update, null, null);
                }
                SaveResult saved = checkUri(context, uri);
                if (saved == null) {
                    if (null != listener) {
                        listener.onResult(null, "failed to check saved uri");
                    }
                } else {
                    try {
                        // Failures here, including a null path that makes new File throw, are only
                        // logged, so the listener still gets the success result.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(saved.path))));
                    } catch (Throwable e) {
                        NgWebviewLog.e(TAG, "ds", e);
                    }
                    if (null != listener) {
                        listener.onResult(saved, null);
                    }
                }
            } else {
                if (null != listener) {
                    listener.onResult(null, "failed to write data to album");
                }
            }
        } catch (Throwable e) {
            // A listener that throws from a callback above also lands here and is called again
            // with the error text; a second throw is only logged.
            NgWebviewLog.e(TAG, "ds", e);
            if (null != listener) {
                try {
                    listener.onResult(null, String.valueOf(e));
                } catch (Throwable listenerError) {
                    NgWebviewLog.e(TAG, "ds", listenerError);
                }
            }
        }
    }

    /**
     * The display name gets a millisecond timestamp before the extension, so "/sdcard/shot.jpg"
     * becomes "shot_<millis>.jpg" with MIME type image/jpeg.
     */
    private static Uri insertUri(Context context, String type, String path, String folderName, OnSaveResultListener listener) {
        String theFormat = null;
        String theName = new File(path).getName();
        int dotIndex = theName.lastIndexOf(".");
        // A leading dot, as in ".hidden", is not treated as an extension, so theFormat stays null;
        // "a.b.png" splits into "a.b" and "png".
        if (dotIndex > 0) {
            theFormat = theName.substring(dotIndex + 1);
            theName = theName.substring(0, dotIndex);
        }
        long time = System.currentTimeMillis();
        theName = theName + "_" + time + (TextUtils.isEmpty(theFormat) ? "" : ("." + theFormat));
        NgWebviewLog.i(TAG, "iu", "theName", theName, "theFormat", theFormat);
        ContentValues insert = new ContentValues();
        String mimeType;
        Uri collection;
        // Any type other than IMAGE, null included, goes to the video collection; a missing
        // extension defaults to image/png or video/mp4.
        if (Type.IMAGE.equals(type)) {
            mimeType = "jpg".equals(theFormat) ? "image/jpeg" : (TextUtils.isEmpty(theFormat) ? "image/png" : "image/" + theFormat);
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            mimeType = TextUtils.isEmpty(theFormat) ? "video/mp4" : "video/" + theFormat;
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        insert.put(MediaStore.MediaColumns.DISPLAY_NAME, theName);
        insert.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (TextUtils.isEmpty(folderName)) {
            folderName = getAppName(context);
        }
        if (TextUtils.isEmpty(folderName)) folderName = "Game";
        // Q and later take a path relative to shared storage; older versions need an absolute path
        // in DATA, so the folder must exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Type.IMAGE.equals(type)) {
                insert.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
            } else {
                insert.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + folderName);
            }
            insert.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            File dir;
            if (Type.IMAGE.equals(type)) {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
            } else {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), folderName);
            }
            if (!dir.exists() && !dir.mkdirs()) {
                listener.onResult(null, "failed to mkdir");
                return null;
            } else {
                insert.put(MediaStore.MediaColumns.DATA, new File(dir, theName).getAbsolutePath());
            }
        }
        // Both date columns are in seconds, so 1,234,567 ms stores 1234.
        long seconds = time / 1000L;
        insert.put(MediaStore.MediaColumns.DATE_ADDED, seconds);
        insert.put(MediaStore.MediaColumns.DATE_MODIFIED, seconds);
        Uri inserted = context.getContentResolver().insert(collection, insert);
        if (inserted == null && null != listener) {
            listener.onResult(null, "failed to insert into album");
        }
        return inserted;
    }

    /**
     * Copies in 8 KiB chunks and returns false if the resolver gives no stream or any open, read
     * or write fails; try-with-resources closes both streams.
     */
    private static boolean writeDataToUri(Context context, String path, Uri uri) {
        try (FileInputStream fis = new FileInputStream(path);
             OutputStream outputStream = context.getContentResolver().openOutputStream(uri)
        ) {
            if (outputStream == null) return false;
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            return true;
        } catch (Throwable e) {
            NgWebviewLog.i(TAG, "wdtu", e);
            return false;
        }
    }

    /**
     * Reads the row's DATA column to get its file path and returns null when there is no cursor or
     * no row. A query exception is not caught here and reaches doSave's catch.
     */
    private static SaveResult checkUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                SaveResult result = new SaveResult();
                result.path = cursor.getString(0);
                result.uri = uri;
                return result;
            }
        }
        return null;
    }

    /**
     * Free bytes on the data partition; for example, 1000 available blocks of 4096 bytes gives
     * 4,096,000.
     */
    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        return stat.getAvailableBlocksLong() * blockSize;
    }

    /**
     * Any failure, including a label that fails the String cast, returns an empty string without
     * caching, which insertUri then replaces with "Game".
     */
    public static String getAppName(Context context) {
        try {
            if (null != appName) return appName;
            PackageManager packageManager = context.getPackageManager();
            appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0));
            return appName;
        } catch (Throwable e) {
            NgWebviewLog.e(TAG, "gan", e);
            return "";
        }
    }

    public interface OnSaveResultListener {
        void onResult(SaveResult result, String error);
    }

}
