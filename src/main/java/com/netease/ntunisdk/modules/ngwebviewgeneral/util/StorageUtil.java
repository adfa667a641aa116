/*
 * Checks external storage state and picks the app's external files directory, falling back to
 * internal storage when getExternalFilesDir returns null, as it does while external storage is
 * unavailable.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {
    public static boolean isSDCardAvailable() {
        // A read-only mount does not count as available.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExternalFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
