package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.ResourceConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预下载区域配置解析工具类
 * <p>
 * 负责解析预下载区域配置，
 * 支持两种配置类型：页面区域（JSONArray）和请求区域（JSONObject/String）。
 * <p>
 * 解析结果存储在全局静态集合中，供请求拦截时查找匹配的本地资源文件。
 */
public class ResourcePreloadingUtil {
    private static final String TAG = "ResourcePreloadingUtil";

    /**
     * 页面区域配置集合
     * <p>
     * key : 页面 URL
     * value : 该页面下可用的预下载资源列表
     * <p>
     * {@link ConcurrentHashMap} 保证多线程读写安全。
     */
    public static Map<String, List<ResourceConfig>> pageScopeMap = new ConcurrentHashMap<>();

    /**
     * 请求区域配置集合。
     * <p>
     * key : 请求 URL
     * value : 按解析顺序插入的 ResourceConfig 列表
     */
    public static Map<String, List<ResourceConfig>> prefixMap = new ConcurrentHashMap<>();

    /**
     * 全局资源配置缓存列表。
     * <p>
     * 使用 {@link CopyOnWriteArrayList} 实现多线程安全读写。
     */
    public static List<ResourceConfig> resourceConfigList = new CopyOnWriteArrayList<>();

    /**
     * 解析预下载范围配置 JSON 字符串。支持三种配置格式：
     * <p>
     * 配置示例：
     * <pre>{@code
     * {
     *   "https://a.b.c.d/pageUrl1": [
     *     "path1/xxx1.js", "path2/xxx2.png"
     *   ],
     *   "https://a.b.c.d/pageUrl2": {
     *     "https://x.y.z.w/xxx": "path1/xxx1",
     *     "https://x.y.z.w/directory/": "path1/dir"
     *   },
     *   "https://x.y.z.w/xxx1": "path1/xxx1"
     * }
     * }</pre>
     * <p>
     * 说明：
     * <ul>
     *   <li>JSONArray 格式：key 为页面 URL，value 为可用资源路径列表（页面区域配置）</li>
     *   <li>JSONObject 格式：key 为页面 URL，内部 key-value 为请求 URL-文件路径映射（请求区域配置）</li>
     *   <li>String 格式：简化写法，key 直接作为请求 URL，value 为文件路径（预下载区域配置）</li>
     * </ul>
     *
     * @param json 预下载范围配置 JSON 字符串
     */
    public static void parseConfig(String json) {
        try {
            NgWebviewLog.d(TAG, "parseConfig json: " + json);
            pageScopeMap.clear();
            prefixMap.clear();
            resourceConfigList.clear();
            // 遍历属性
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object object = jsonObject.opt(key);
                if (object instanceof JSONArray) { // 页面区域配置（全部引用方式）
                    JSONArray jsonArray = (JSONArray) object;
                    List<ResourceConfig> resourceConfigArrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.get(i) instanceof String) {
                            ResourceConfig resourceConfig = new ResourceConfig();
                            resourceConfig.setFilePath((String) jsonArray.get(i));
                            NgWebviewLog.d(TAG, "parseConfig [page-scope] add config: " + resourceConfig + ", pageUrl: " + key);
                            resourceConfigArrayList.add(resourceConfig);
                        }
                    }
                    if (!resourceConfigArrayList.isEmpty()) {
                        // Pages whose array has no string entries are not stored, so a lookup
                        // finds no entry rather than an empty list.
                        pageScopeMap.put(key, resourceConfigArrayList);
                    }
                } else if (object instanceof JSONObject) { // 请求区域配置（前缀匹配和精确匹配引用方式）
                    JSONObject nestedObject = (JSONObject) object;
                    Iterator<String> nestedKeys = nestedObject.keys();
                    while (nestedKeys.hasNext()) {
                        String nestedKey = nestedKeys.next();
                        ResourceConfig resourceConfig = new ResourceConfig();
                        resourceConfig.setPageUrl(key);
                        resourceConfig.setRequestUrl(nestedKey);
                        // A non-string value is converted to its string form; a missing one gives
                        // an empty path, which lookups later reject.
                        resourceConfig.setFilePath(nestedObject.optString(nestedKey, ""));
                        NgWebviewLog.d(TAG, "JSONObject parseConfig [prefix/exact] add config: " + resourceConfig + ", pageUrl: " + key + ", requestUrl: " + nestedKey);
                        // Keyed by request URL, not page URL, so the same request URL under two
                        // pages collects both configs in one list in parse order.
                        List<ResourceConfig> configs = prefixMap.get(nestedKey);
                        if (configs == null) {
                            configs = new ArrayList<>();
                            // The lists are plain ArrayLists inside a concurrent map; only the map
                            // itself is thread-safe.
                            prefixMap.put(nestedKey, configs);
                        }
                        configs.add(resourceConfig);
                    }
                } else if (object instanceof String) { // 预下载区域配置（简化写法）：key 为请求 URL，value 为文件路径
                    ResourceConfig resourceConfig = new ResourceConfig();
                    resourceConfig.setRequestUrl(key);
                    resourceConfig.setFilePath((String) object);
                    NgWebviewLog.d(TAG, "String parseConfig [prefix/exact] add config: " + resourceConfig + ", requestUrl: " + key);
                    List<ResourceConfig> existingConfigs = prefixMap.get(key);
                    if (existingConfigs != null) {
                        existingConfigs.add(resourceConfig);
                    } else {
                        List<ResourceConfig> configs = new ArrayList<>();
                        configs.add(resourceConfig);
                        prefixMap.put(key, configs);
                    }
                }
            }
            // 解析完成日志（用于调试）
            NgWebviewLog.d(TAG, "parseConfig done. pageScopeMap size: " + pageScopeMap.size()
                    + ", prefixMap size: " + prefixMap.size());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "parseConfig Exception: " + e.getMessage());
        }
    }

    public static String getActualFilePathForPrefix(ResourceConfig config, String requestUrl) {
        NgWebviewLog.d(TAG, "getActualFilePathForPrefix config: " + config + ", requestUrl: " + requestUrl);
        // An empty file path means no mapping, so null is returned and the request is not served
        // locally.
        if (config == null || TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(config.getFilePath())) {
            return null;
        }
        // 检查 url 匹配
        boolean urlMatches;
        if (config.isPrefixMatch()) {
            urlMatches = requestUrl.startsWith(config.getRequestUrl());
            NgWebviewLog.d(TAG, "getActualFilePathForPrefix: prefix check [" + config.getRequestUrl() + "] → " + urlMatches);
        } else {
            urlMatches = requestUrl.equals(config.getRequestUrl());
            NgWebviewLog.d(TAG, "getActualFilePathForPrefix: exact check [" + config.getRequestUrl() + "] → " + urlMatches);
        }
        if (!urlMatches) {
            return null;
        }
        // url 匹配成功，根据模式返回文件路径
        if (config.isDirectory()) {
            // 目录模式：从请求 URL 提取文件名，在目录下查找匹配文件
            String requestFileName = getFileNameFromUrl(requestUrl);
            NgWebviewLog.d(TAG, "getActualFilePathForPrefix: dir mode, fileName=" + requestFileName + ", dir=" + config.getFilePath());
            return findMatchingFileInDirectory(config.getFilePath(), requestFileName);
        } else {
            // 文件模式：直接返回 filePath
            NgWebviewLog.d(TAG, "getActualFilePathForPrefix: file mode, filePath=" + config.getFilePath());
            return config.getFilePath();
        }
    }

    public static String getActualFilePathForPageScope(ResourceConfig config, String requestUrl) {
        NgWebviewLog.d(TAG, "getActualFilePathForPageScope config: " + config + ", requestUrl: " + requestUrl);
        if (config == null || TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(config.getFilePath())) {
            return null;
        }
        // 从请求 URL 提取文件名
        String requestFileName = getFileNameFromUrl(requestUrl);
        // A URL path ending in "/" yields an empty name and is skipped.
        if (TextUtils.isEmpty(requestFileName)) {
            NgWebviewLog.d(TAG, "getActualFilePathForPageScope: requestFileName is empty, skip");
            return null;
        }
        if (config.isDirectory()) {
            // 目录模式：在目录下查找匹配文件
            NgWebviewLog.d(TAG, "getActualFilePathForPageScope: dir mode, fileName=" + requestFileName + ", dir=" + config.getFilePath());
            return findMatchingFileInDirectory(config.getFilePath(), requestFileName);
        } else {
            // 文件模式：对比文件名
            String localFileName = getFileName(config.getFilePath());
            boolean fileNameMatch = requestFileName.equals(localFileName);
            NgWebviewLog.d(TAG, "getActualFilePathForPageScope: file mode, requestFileName=" + requestFileName + ", localFileName=" + localFileName + ", matched=" + fileNameMatch);
            return fileNameMatch ? config.getFilePath() : null;
        }
    }

    public static String findMatchingFileInDirectory(String directoryPath, String fileName) {
        if (TextUtils.isEmpty(directoryPath) || TextUtils.isEmpty(fileName)) {
            return null;
        }
        try {
            File directory = new File(directoryPath);
            if (!directory.exists() || !directory.isDirectory()) {
                NgWebviewLog.d(TAG, "Directory does not exist or is not a directory: " + directoryPath);
                return null;
            }
            // 防止路径穿越
            if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
                NgWebviewLog.e(TAG, "Invalid filename: " + fileName);
                return null;
            }
            File file = new File(directory, fileName);
            if (file.exists() && file.isFile()) {
                NgWebviewLog.d(TAG, "Found matching file: " + file.getAbsolutePath());
                return file.getAbsolutePath();
            } else {
                NgWebviewLog.d(TAG, "No matching file found for: " + fileName + " in directory: " + directoryPath);
                return null;
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "findMatchingFileInDirectory Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the last path segment, e.g. "/x/y/app.js" gives "app.js"; a URL that cannot be
     * parsed or has no path gives "".
     */
    private static String getFileNameFromUrl(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            if (path != null) {
                int lastIndex = path.lastIndexOf('/');
                // If there is no '/', lastIndex is -1, so the whole path is returned.
                return path.substring(lastIndex + 1);
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "getFileNameFromUrl Exception: " + e.getMessage());
        }
        return "";
    }

    private static String getFileName(String filePath) {
        File file = new File(filePath);
        return file.getName();
    }

    /**
     * Unknown, empty or dot-ending names fall back to application/octet-stream; the suffix match
     * ignores case.
     */
    public static String getMimeType(String fileName) {
        String type = "application/octet-stream";
        if (fileName == null || fileName.isEmpty()) {
            return type;
        }
        int index = fileName.lastIndexOf('.');
        if (index < 0 || index == fileName.length() - 1) {
            return type;
        }
        String fileSuffix = fileName.substring(index + 1).toLowerCase();
        switch (fileSuffix) {
            case "js":
                type = "text/javascript";
                break;
            case "css":
                type = "text/css";
                break;
            case "html":
                type = "text/html";
                break;
            case "png":
                type = "image/png";
                break;
            case "jpg":
            case "jpeg":
                type = "image/jpeg";
                break;
            case "gif":
                type = "image/gif";
                break;
            case "woff":
                type = "application/font-woff";
                break;
            case "woff2":
                type = "font/woff2";
                break;
            default:
                break;
        }
        NgWebviewLog.d(TAG, "getMimeType type: " + type);
        return type;
    }
}
