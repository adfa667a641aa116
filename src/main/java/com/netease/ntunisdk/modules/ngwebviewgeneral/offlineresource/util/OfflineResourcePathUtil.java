package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 离线资源缓存路径工具类
 * 统一管理离线资源的存储路径计算
 */
public final class OfflineResourcePathUtil {

    private static final String NGWEBVIEW_DIR = "ngwebview";
    private static final String OFFLINE_RESOURCE_DIR = "offline_resource";
    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    private OfflineResourcePathUtil() {
    }

    /**
     * 获取离线资源缓存根路径
     * 路径格式: {context.getCacheDir()}/ngwebview/{processName}/offline_resource/
     *
     * @param context 上下文
     * @return 缓存根路径 File 对象
     */
    public static File getOfflineResourceRootDir(Context context) {
        File cacheDir = context.getCacheDir();
        String processName = getProcessName(context);
        // The process name keeps each process's cache in its own subtree, so a main process and a
        // ":dlmng" process never share offline files.
        return new File(cacheDir, NGWEBVIEW_DIR + File.separator + processName + File.separator + OFFLINE_RESOURCE_DIR);
    }

    /**
     * 获取缓存根路径（与 getOfflineResourceRootDir 相同）
     *
     * @param context 上下文
     * @return 缓存根路径 File 对象
     */
    public static File getCacheRootDir(Context context) {
        return getOfflineResourceRootDir(context);
    }

    /**
     * 将 CDN 前缀规则转换为实际本地缓存目录
     * <p>
     * 实际目录 = 缓存根路径 + 去除协议后的 CDN 前缀
     *
     * @param cachePath 缓存根路径
     * @param cdnPrefix CDN 前缀
     * @return 对应的本地目录
     */
    public static File cdnPrefixToLocalDir(File cachePath, String cdnPrefix) {
        // Null means no rule; an empty prefix would otherwise map to the cache root itself.
        if (TextUtils.isEmpty(cdnPrefix)) {
            return null;
        }
        String relativePath = removeProtocol(cdnPrefix);
        if (TextUtils.isEmpty(relativePath)) {
            return null;
        }
        return new File(cachePath, relativePath);
    }

    /**
     * 从 URL 中移除协议部分，返回相对路径
     *
     * @param url 完整 URL
     * @return 相对路径
     */
    public static String removeProtocol(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.startsWith(HTTPS_PREFIX)) {
            return url.substring(HTTPS_PREFIX.length());
        }
        if (url.startsWith(HTTP_PREFIX)) {
            return url.substring(HTTP_PREFIX.length());
        }
        return url;
    }

    /**
     * 将 URL 转换为本地缓存文件
     * <p>
     * 返回 缓存根路径 + 去除协议后的 URL
     *
     * @param cachePath 缓存根路径
     * @param url       原始 URL
     * @return 本地缓存文件
     */
    public static File urlToLocalFile(File cachePath, String url) {
        String relativePath = removeProtocol(url);
        // removeProtocol returns null only for null or empty input, so an empty URL maps to the
        // cache root and a null URL makes the path just the cache root.
        if (TextUtils.isEmpty(relativePath)) {
            relativePath = url;
        }
        return new File(cachePath, relativePath);
    }

    /**
     * 将 URL 转换为本地缓存文件路径
     *
     * @param cachePath 缓存根路径
     * @param url       原始 URL
     * @return 本地缓存文件路径字符串
     */
    public static String urlToLocalFilePath(File cachePath, String url) {
        File file = urlToLocalFile(cachePath, url);
        return file.getAbsolutePath();
    }

    /**
     * 从 URL 中提取 MD5 校验值
     * <p>
     * 支持的格式：文件名为 name_md5.ext，其中 md5 为十六进制字符串
     * （32 位，或至少 8 位）
     *
     * @param url 原始 URL
     * @return 提取的 MD5 值，如果未找到则返回 null
     */
    public static String extractMd5FromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // 去除查询参数
        String urlWithoutQuery = url;
        int queryIndex = url.indexOf('?');
        // A '?' at index 0 is not treated as a query start, so "?a_1234abcd.js" is parsed whole.
        if (queryIndex > 0) {
            urlWithoutQuery = url.substring(0, queryIndex);
        }

        // 取文件名部分
        String pathPart = urlWithoutQuery;
        int lastSlash = pathPart.lastIndexOf('/');
        if (lastSlash >= 0) {
            pathPart = pathPart.substring(lastSlash + 1);
        }

        // name_md5.ext -> 提取最后一个下划线与最后一个点之间的 md5
        int lastDot = pathPart.lastIndexOf('.');
        int underscoreIndex = pathPart.lastIndexOf('_');
        // The underscore must not be the first character and must come before the last dot;
        // "app_0123abcd.js" yields "0123abcd", "_0123abcd.js" yields null.
        if (underscoreIndex > 0 && lastDot > underscoreIndex) {
            String possibleMd5 = pathPart.substring(underscoreIndex + 1, lastDot);
            if (possibleMd5.length() == 32 && possibleMd5.matches("[a-fA-F0-9]+")) {
                return possibleMd5;
            }
            // 非标准 32 位 MD5，但如果是十六进制字符串也认为可能是
            if (possibleMd5.length() >= 8 && possibleMd5.matches("[a-fA-F0-9]+")) {
                return possibleMd5;
            }
        }

        return null;
    }

    /**
     * 获取文件的 MIME 类型
     *
     * @param url 文件 URL
     * @return MIME 类型
     */
    public static String getMimeType(String url) {
        String extension = getFileExtension(url);
        if (TextUtils.isEmpty(extension)) {
            return "application/octet-stream";
        }
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * 获取文件扩展名
     *
     * @param url 文件 URL
     * @return 扩展名（不含点），如 "pck"
     */
    public static String getFileExtension(String url) {
        // 去除查询参数
        String cleanUrl = url;
        // Unlike extractMd5FromUrl there is no empty check; a null URL throws here.
        int queryIndex = url.indexOf('?');
        if (queryIndex > 0) {
            cleanUrl = url.substring(0, queryIndex);
        }
        int lastDot = cleanUrl.lastIndexOf('.');
        if (lastDot >= 0 && lastDot < cleanUrl.length() - 1) {
            // Lowercased so "JS" and "js" resolve to the same MIME type.
            return cleanUrl.substring(lastDot + 1).toLowerCase();
        }
        return null;
    }

    /**
     * 计算字节数组的 MD5 值
     *
     * @param data 待计算的字节数据
     * @return MD5 字符串（32位小写十六进制），计算失败返回 null
     */
    public static String calculateMd5(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(data);
            return bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            OfflineResourceLog.e("OfflineResourcePathUtil", "calculateMd5(byte[]): MD5 algorithm not available", e);
            return null;
        }
    }

    /**
     * 计算文件的 MD5 值
     *
     * @param file 待计算的文件
     * @return MD5 字符串（32位小写十六进制），计算失败返回 null
     */
    public static String calculateMd5(File file) {
        InputStream is = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Reading in 8 KB blocks keeps memory flat for large files instead of loading the
            // whole file.
            while ((bytesRead = is.read(buffer)) != -1) {
                md.update(buffer, 0, bytesRead);
            }
            byte[] digest = md.digest();
            return bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            OfflineResourceLog.e("OfflineResourcePathUtil", "calculateMd5(File): MD5 algorithm not available", e);
            return null;
        } catch (IOException e) {
            OfflineResourceLog.e("OfflineResourcePathUtil", "calculateMd5(File): IO error, file=" + file.getAbsolutePath(), e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    OfflineResourceLog.e("OfflineResourcePathUtil", "calculateMd5(File): failed to close stream", e);
                }
            }
        }
    }

    /**
     * 将字节数组转换为十六进制字符串
     *
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a signed byte such as -1 into 255, giving "ff"; each byte
            // always yields two lowercase digits, so an MD5 gives 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 获取当前进程名称
     * Android 9.0+ 使用 Application.getProcessName()
     * 低版本读取 /proc/self/cmdline
     *
     * @param context 上下文，用于获取包名
     * @return 进程名称。main 进程（或无法获取进程名时）返回 "main"，
     * 非 main 进程返回简化后的进程名（去除包名前缀）
     */
    public static String getProcessName(Context context) {
        String processNameInternal = getProcessNameInternal();
        // Failing to read the process name falls back to "main", which then shares the main
        // process's cache directory.
        if (TextUtils.isEmpty(processNameInternal)) {
            return "main";
        }

        String packageName = context.getPackageName();
        if (processNameInternal.equals(packageName)) {
            // 这是 main 进程，返回 "main"
            return "main";
        }

        // 这是非 main 进程，去除包名前缀
        // 例如: "com.app:dlmng" -> "dlmng"
        // 格式为 packageName:processName
        if (processNameInternal.startsWith(packageName + ":")) {
            return processNameInternal.substring(packageName.length() + 1);
        }

        // 其他情况（如自定义进程名），返回原名称
        return processNameInternal;
    }

    /**
     * 获取当前进程的完整名称
     *
     * @return 进程完整名称，main 进程为包名，非 main 进程为 packageName:processName 格式；获取失败返回 null
     */
    private static String getProcessNameInternal() {
        // Android 9.0+ 官方 API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        // 低版本通过读取 /proc/self/cmdline 获取进程名
        try {
            // The reader is closed only on success; an exception before close leaves it to be
            // collected.
            BufferedReader reader = new BufferedReader(
                    new FileReader("/proc/self/cmdline"));
            // cmdline has no newline, so readLine returns the whole content including NUL
            // separators; on an empty file readLine returns null and the NullPointerException ends
            // in the catch, returning null.
            String processName = reader.readLine().trim();
            reader.close();
            // cmdline 中的参数以 \0 分隔，取第一个参数
            int cmdLineEnd = processName.indexOf('\0');
            if (cmdLineEnd > 0) {
                processName = processName.substring(0, cmdLineEnd);
            }
            return processName;
        } catch (Exception e) {
            return null;
        }
    }

}
