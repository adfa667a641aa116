/*
 * Builds file names for saved media as a timestamp followed by an extension, and picks a Bitmap
 * compress format, leaving image format decisions to ImageFormatUtil. Video extensions come from
 * the URL path alone, with .mp4 as the default.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class ImageSaveHelper {

    private ImageSaveHelper() {} // 防止实例化

    public static String generateFileName(
            String urlString,
            String mimeType,
            long timestamp) {
        String extension = ImageFormatUtil.determineExtension(urlString, mimeType);
        // E.g. timestamp 1000 with URL a.jpeg gives 1000.jpg, and any input not judged JPEG ends
        // in .png.
        return timestamp + extension;
    }



    /**
     * 为非HTTP图片生成文件名（简化方法）
     * 该方法不处理MIME类型，仅使用提供的扩展名或默认扩展名
     *
     * @param extension 指定的扩展名（如".jpg", ".png"，可为null）
     * @param timestamp 时间戳
     * @return 生成的文件名
     */
    public static String generateFileNameForNonHttp(
            String extension,
            long timestamp) {
        // Null or empty falls back to .png and a missing dot is added, e.g. jpg with timestamp
        // 1000 gives 1000.jpg; the case is kept as given.
        if (TextUtils.isEmpty(extension)) {
            extension = ImageFormatUtil.EXTENSION_PNG;
        } else if (!extension.startsWith(".")) {
            extension = "." + extension;
        }
        return timestamp + extension;
    }



    /**
     * 根据 URL 和 MIME 类型确定 Bitmap 压缩格式。
     *
     * @param urlString 图片 URL 字符串
     * @param mimeType  MIME 类型（可为 null）
     * @return Bitmap.CompressFormat（JPEG/PNG）
     */
    public static Bitmap.CompressFormat determineCompressFormat(
            String urlString,
            String mimeType) {
        // The input passes through .jpg or .png first, so the result is JPEG only when isJpeg
        // holds.
        String extension = ImageFormatUtil.determineExtension(urlString, mimeType);
        return ImageFormatUtil.determineCompressFormat(extension);
    }

    /**
     * 根据扩展名确定 Bitmap 压缩格式。
     *
     * @param extension 文件扩展名（如 ".jpg", ".png"）
     * @return Bitmap.CompressFormat（JPEG/PNG）
     */
    public static Bitmap.CompressFormat determineCompressFormatByExtension(String extension) {
        return ImageFormatUtil.determineCompressFormat(extension);
    }

    public static final String VIDEO_EXTENSION_DEFAULT = ".mp4";

    /**
     * 为视频生成文件名
     */
    public static String generateVideoFileName(String urlString, String mimeType, long timestamp) {
        // mimeType is not consulted; only the URL decides the extension.
        String extension = extractVideoExtension(urlString);
        return timestamp + extension;
    }

    /**
     * 从URL中提取视频文件扩展名
     */
    private static String extractVideoExtension(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return VIDEO_EXTENSION_DEFAULT;
        }

        // 移除URL参数部分
        int queryIndex = urlString.indexOf('?');
        // The query, then the fragment, is cut only when found after index 0; then only the text
        // after the last slash is kept.
        if (queryIndex > 0) {
            urlString = urlString.substring(0, queryIndex);
        }

        // 移除URL片段部分
        int fragmentIndex = urlString.indexOf('#');
        if (fragmentIndex > 0) {
            urlString = urlString.substring(0, fragmentIndex);
        }

        // 获取文件名部分
        int lastSlashIndex = urlString.lastIndexOf('/');
        if (lastSlashIndex >= 0) {
            urlString = urlString.substring(lastSlashIndex + 1);
        }

        // 提取扩展名
        int lastDotIndex = urlString.lastIndexOf('.');
        // A dot at index 0 or at the end gives no extension; the lowercased extension must be a
        // dot plus 1 to 8 letters or digits, e.g. /v/Clip.MOV?t=1 gives .mov, while a.abcdefghi
        // gives .mp4.
        if (lastDotIndex > 0 && lastDotIndex < urlString.length() - 1) {
            String extension = urlString.substring(lastDotIndex).toLowerCase();
            // 验证扩展名格式是否有效
            if (extension.matches("^\\.[a-z0-9]{1,8}$")) {
                return extension;
            }
        }

        return VIDEO_EXTENSION_DEFAULT;
    }
}
