/*
 * Chooses between JPEG and PNG for an image. isJpeg checks the URL ending and then the MIME type,
 * determineExtension turns that into .jpg or .png, and determineCompressFormat maps an extension
 * to a Bitmap compress format. Anything not recognized as JPEG is treated as PNG.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * 图片格式判定工具类
 */
public class ImageFormatUtil {
    private static final String TAG = "ImageFormatUtil";

    // 图片扩展名常量
    public static final String EXTENSION_JPG = ".jpg";
    public static final String EXTENSION_PNG = ".png";
    private static final String EXTENSION_JPEG = ".jpeg";

    // MIME类型常量
    private static final String MIME_JPEG = "image/jpeg";


    /**
     * 根据URL和MIME类型判断文件扩展名
     * @param urlString 图片URL字符串
     * @param mimeType MIME类型（可为null）
     * @return 文件扩展名（.jpg或.png）
     */
    public static String determineExtension(String urlString, String mimeType) {
        return isJpeg(urlString, mimeType) ? EXTENSION_JPG : EXTENSION_PNG;
    }

    public static Bitmap.CompressFormat determineCompressFormat(String extension) {
        // Only exact lowercase .jpg or .jpeg give JPEG, e.g. .JPG or jpg without a dot give PNG.
        if (EXTENSION_JPG.equals(extension) ||
                EXTENSION_JPEG.equals(extension) ||
                EXTENSION_JPEG.equals(extension)) {
            return Bitmap.CompressFormat.JPEG;
        } else {
            return Bitmap.CompressFormat.PNG;
        }
    }

    /**
     * 判断是否为JPEG格式
     * @param urlString 图片URL字符串
     * @param mimeType MIME类型（可为null）
     * @return true表示是JPEG格式
     */
    public static boolean isJpeg(String urlString, String mimeType) {
        // 优先根据扩展名判断
        if (!TextUtils.isEmpty(urlString)) {
            // The match is on the end of the whole string, so a.jpg?x=1 fails here and falls
            // through to the MIME check.
            String lowerUrl = urlString.toLowerCase();
            if (lowerUrl.endsWith(EXTENSION_JPG) || lowerUrl.endsWith(EXTENSION_JPEG)) {
                return true;
            }
        }

        // 备用判断：根据MIME类型
        return !TextUtils.isEmpty(mimeType) &&
                mimeType.toLowerCase().trim().startsWith(MIME_JPEG);
    }

    /**
     * 简化版本：仅根据URL判断
     * @param urlString 图片URL字符串
     * @return true表示是JPEG格式
     */
    public static boolean isJpeg(String urlString) {
        // With no MIME type, only the URL ending decides.
        return isJpeg(urlString, null);
    }


}
