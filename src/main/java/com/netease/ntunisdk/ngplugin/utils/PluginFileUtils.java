/*
 * Extracts one named file from a zip archive (either a file path or an app asset) into a target
 * directory, or falls back to the archive itself when it already looks like a plugin package.
 * unzip and unzipCopyFromAssets share the same entry scan; the asset variant defers to
 * copyPluginFromAssets, which copies the raw asset under the app's external files directory via
 * spliceSkinPath. Every method reports failure by returning null rather than throwing.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class PluginFileUtils {
    /**
     * Entry-name marker: any entry whose name contains this string makes the scan treat the whole
     * archive as an installable plugin.
     */
    private static final String ANDROID_MANIFEST = "AndroidManifest.xml";

    /**
     * 解压apk
     *
     * @param apkPath  apk路径
     * @param desPath  目标路径
     * @param fileName 要解压的文件名，即插件包名
     * @return apk路径
     */
    public static String unzip(String apkPath, String desPath, String fileName) {
        ZipInputStream inZip = null;
        try {
            inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(apkPath), 1024));
            ZipEntry zipEntry;
            String szName;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                PluginLogger.detail("unzip, name:" + szName + ", size:" + zipEntry.getSize());
                // Entries are checked in archive order, so for entries "lib/a.so",
                // "AndroidManifest.xml", "x.apk" the manifest wins and apkPath is returned before
                // x.apk is reached; an empty fileName returns apkPath on the first entry.
                if (szName.contains(ANDROID_MANIFEST) || TextUtils.isEmpty(fileName)) {
                    return apkPath;     // 解压AndroidManifest.xml，则表明已经是插件安装包
                }
                // Matching is by suffix, so fileName "x.apk" matches "plugins/x.apk", and the
                // output is flattened to desPath/x.apk regardless of the entry's folder.
                if (!zipEntry.isDirectory() && !TextUtils.isEmpty(szName) && szName.endsWith(fileName)) {
                    File file = new File(desPath, fileName);
                    if (file.exists()) {
                        // The old copy is removed first so the new content fully replaces it
                        // instead of mixing with a stale file.
                        boolean deleteResult = file.delete();
                        PluginLogger.detail("delete result: " + deleteResult);
                    }
                    byte[] buffer = new byte[1024];
                    OutputStream out = new FileOutputStream(file);
                    int len;
                    // ZipInputStream.read only returns bytes of the current entry and reports end
                    // at the entry boundary, so this loop copies exactly one file.
                    while ((len = inZip.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                    out.close();
                    return file.getAbsolutePath();
                }
            }

        } catch (Exception e) {
            // Any I/O or zip failure is turned into null for the caller.
            return null;
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no entry matched fileName and none contained the manifest name.
        return null;
    }

    /**
     * 解压assets目录下的apk
     *
     * @param context
     * @param apkPathInAssets assets目录下的路径
     * @param desPath         目标路径
     * @param fileName        要解压的文件名，即插件包名
     * @return apk路径
     */
    public static String unzipCopyFromAssets(Context context, String apkPathInAssets, String desPath, String fileName) {
        ZipInputStream inZip = null;
        try {
            InputStream inputStream = context.getAssets().open(apkPathInAssets);
            inZip = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry zipEntry;
            String szName;
            // Tracks whether the stream yielded any entry, since a non-zip input can produce no
            // entries rather than an exception.
            boolean hasEntry = false;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                hasEntry = true;
                szName = zipEntry.getName();
                PluginLogger.detail("unzip, name:" + szName + ", size:" + zipEntry.getSize());
                if (szName.contains(ANDROID_MANIFEST) || TextUtils.isEmpty(fileName)) {
                    // The asset is already a plugin package, so it is copied whole instead of
                    // being unpacked.
                    return PluginFileUtils.copyPluginFromAssets(context, apkPathInAssets);     // 直接拷贝apk到沙盒
                }
                if (!zipEntry.isDirectory() && !TextUtils.isEmpty(szName) && szName.endsWith(fileName)){
                    File file = new File(desPath, fileName);
                    if (file.exists()) {
                        boolean deleteResult = file.delete();
                        PluginLogger.detail("delete result: " + deleteResult);
                    }
                    byte[] buffer = new byte[1024];
                    OutputStream out = new FileOutputStream(file);
                    int len;
                    while ((len = inZip.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                    out.close();

                    // After the plugin file is written, fonts tied to the same asset are also
                    // copied into desPath; only its result string is logged.
                    String loadFontResult = CommonRes.getInstance().copyFontFormAssets(context, desPath, apkPathInAssets);
                    PluginLogger.detail("loadFontResult : " + loadFontResult);

                    return file.getAbsolutePath();
                }
            }
            // No entries were read, so the asset is treated as a plain file and copied unchanged.
            if (!hasEntry) {            // 不是zip文件，直接拷贝到沙盒目录
                return PluginFileUtils.copyPluginFromAssets(context, apkPathInAssets);
            }

        } catch (Exception e) {
            PluginLogger.detail("unzipCopyFromAssets: " + e.getMessage());
            // A ZipException likewise means the asset is not a readable zip, so the raw copy is
            // tried; if that also throws, null is returned.
            if (e instanceof ZipException) {            // 不是zip文件，直接拷贝到沙盒目录
                try {
                    return PluginFileUtils.copyPluginFromAssets(context, apkPathInAssets);
                } catch (Exception assetException) {
                }
            }
            return null;
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 把本地资源中的图片插件包写道本地路径
     */
    public static String copyPluginFromAssets(Context context, String assetsPluginPath){

        // Returns null for an empty asset path or a failed copy, otherwise the absolute
        // destination path.
        String skinPath = "";

        if(TextUtils.isEmpty(assetsPluginPath)){
            return null;
        }

        if(fileIsExists(assetsPluginPath)) new File(assetsPluginPath).deleteOnExit();

        // Destination mirrors the asset path under external files, e.g. "skin/a.apk" becomes
        // <externalFilesDir>/skin/a.apk.
        skinPath = new File(spliceSkinPath(context, assetsPluginPath)).getAbsolutePath();

        File newFile = new File(skinPath);
        // Existing output is deleted so the copy starts from an empty file.
        if (newFile.exists()) {
            newFile.delete();
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(assetsPluginPath);
            os = new FileOutputStream(skinPath);

            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read signals end of stream with -1.
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }

        } catch (IOException e) {
            PluginLogger.d("Skin pack copy failed, temporarily use the default skin");
            return null;
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return skinPath;

    }

    /**
     * Returns false both when the file is missing and when building or checking the File throws.
     */
    public static boolean fileIsExists(String filePath) {
        try {
            File f = new File(filePath);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Joins the external files directory and a relative name with the platform separator.
     */
    public static String spliceSkinPath(Context context, String skinName) {
        return context.getExternalFilesDir(null) + File.separator + skinName;
    }

    /**
     * Returns the external files directory path ending in a separator, ready for a name to be
     * appended.
     */
    public static String spliceSkinPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
    }
}
