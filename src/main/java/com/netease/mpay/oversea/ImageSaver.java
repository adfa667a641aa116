/*
 * Writes a Bitmap into shared storage and recycles it afterwards. When the helper reports target
 * SDK 29 on Android 10, a MediaStore entry is inserted and written through the ContentResolver.
 * Otherwise the file is created under the given directory and a media-scan broadcast is sent.
 * getCameraDirectory supplies a DCIM/Camera path that can serve as that directory.
 */
package com.netease.mpay.oversea;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ImageSaver extends PayloadCipher {

    public static final String PICTURE_DIR = Environment.DIRECTORY_PICTURES + "/NetEaseGame";

    /**
     * Returns false only when an exception is thrown inside the try block. The directory argument
     * is used only on the file branch; on the MediaStore branch, API 29 and later store the image
     * under DCIM/Camera.
     */
    public static boolean saveBitmap(Bitmap bitmap, String directory, String filename, String mimeType) {
        DeviceInfo3 activityHelper = SdkContext.getInstance().getActivityHelper();

        OutputStream stream = null;

        try {
            if (activityHelper.isTargetSdk29AndAndroid10()) {
                ContentResolver resolver = activityHelper.getContext().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                contentValues.put(MediaStore.MediaColumns.TITLE, "MPAY");
                // RELATIVE_PATH and OWNER_PACKAGE_NAME exist only from API 29, so older releases
                // insert without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, activityHelper.getPackageName());
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
                }
                Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                stream = resolver.openOutputStream(insertUri);
            } else {
                File file = new File(directory, filename);
                File parent = file.getParentFile();
                // Creates any missing parent directories before the file itself is created.
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                if (!file.exists()) {
                    file.createNewFile();
                }
                stream = new FileOutputStream(file);
                // 其次把文件插入到系统图库
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                mediaScanIntent.setData(uri);
                activityHelper.getContext().sendBroadcast(mediaScanIntent);
            }

            // Only the exact string "image/png" selects PNG. Any other type, such as "image/webp",
            // is written as JPEG, and the quality is always 100.
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if (mimeType.equals("image/png")) {
                format = Bitmap.CompressFormat.PNG;
            }
            bitmap.compress(format, 100, stream);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Recycling happens in finally, on success and on failure, so callers must not touch
            // the bitmap after this call.
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return true;
    }

    /**
     * mkdir creates only the last level. The absolute path is returned even if creation fails.
     */
    public static String getCameraDirectory() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getAbsolutePath();
    }

    protected ImageSaver() {
        super(null);
    }
}
