/*
 * Two-level cache of Response objects keyed by url: an LruCache in memory weighed by
 * Response.size, and JSON files in a CommonNet directory on external or else internal cache
 * storage. writeResponse always fills memory and, for mode 2, also writes the response as JSON to
 * a file named by the url's MD5; non-text responses record a path in a files subdirectory instead
 * of a body. getResponse checks memory first, then the file, and puts a usable file hit back into
 * memory. init must run with a Context before file paths can be built; until then only the memory
 * level works.
 */
package com.netease.ntunisdk.evonet.base;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import com.netease.ntunisdk.evonet.Response;

import java.io.File;

import org.json.JSONObject;

public class Cache {

    private String mCacheDir = null;
    private String mCacheBinaryDir = null;
    private boolean hasInited = false;

    private static final String DIR = "CommonNet";

    private boolean isStorageOK = true;

    // 设置阀值
    private static final int MAX_CACHE_MEMORY_SIZE = 5 * 1024;
    private static final float MAX_CACHE_FACTOR = 1.5f;

    // 缓存单个文件最大值
    private static final int MAX_FILE_SIZE_IN_CACHE = 20 * 1024;

    private LruCache<String, Response> mMemoryCache;

    private static Cache sInstance;

    private Cache() {
        // Capacity is round(5120 × 1.5) = 7680 in the KB units of Response.size, so roughly 7.5 MB
        // of responses are held before the least recently used entries are evicted.
        int cacheSize = Math.round(MAX_CACHE_MEMORY_SIZE * MAX_CACHE_FACTOR);
        mMemoryCache = new LruCache<String, Response>(cacheSize) {
            @Override
            protected int sizeOf(String key, Response value) {
                if (value == null) {
                    return 0;
                }
                return value.size();
            }
        };
    }

    /**
     * Creates the single instance lazily under the class lock.
     */
    public static Cache getInstance() {
        synchronized (Cache.class) {
            if (sInstance == null) {
                sInstance = new Cache();
            }
        }
        return sInstance;
    }

    /**
     * 初始化context，确定存储目录。
     */
    public synchronized void init(Context pContext) {
        if (hasInited) {
            return;
        }
        mCacheDir = getCacheDir(pContext);
        // Must follow getCacheDir, because the binary directory is built inside mCacheDir.
        mCacheBinaryDir = getBinaryCacheDir(pContext);
        if (TextUtils.isEmpty(mCacheDir)) {
            isStorageOK = false;
        }
        hasInited = true;
    }

    /**
     * 获取二进制文件缓存目录，若目录不存在，先创建
     */
    private String getBinaryCacheDir(Context pContext) {
        if (TextUtils.isEmpty(mCacheDir)) {
            return null;
        }
        /**
         * 判断缓存目录是否存在，不存在则在创建
         */
        File binaryFileDir = new File(mCacheDir, "files");
        if (!binaryFileDir.exists()) {
            if (!binaryFileDir.mkdirs()) {
                return null;
            }
        }
        return binaryFileDir.getAbsolutePath();
    }

    /**
     * 获取缓存目录，若目录不存在，先创建
     */
    private String getCacheDir(Context pContext) {
        // Falls back to internal cache storage when external storage gives no directory, and
        // returns null if the CommonNet folder cannot be created.
        File dir = pContext.getExternalCacheDir();
        if (dir == null) {
            dir = pContext.getCacheDir();
        }

        /**
         * 判断缓存目录是否存在，不存在则在创建
         */
        File fileDir = new File(dir, DIR);
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                return null;
            }
        }
        return fileDir.getAbsolutePath();
    }

    /**
     * Path of the url's JSON record, named by its MD5 alone; null before init, for an empty url,
     * or when hashing gives nothing.
     */
    private String getLocalFilePath(final String url) {
        if (TextUtils.isEmpty(mCacheDir) || TextUtils.isEmpty(url)) {
            return null;
        }

        File localDir = new File(mCacheDir);

        String name = Utils.md5(url);
        if (name == null || TextUtils.isEmpty(name)) {
            return null;
        }
        File localFile = new File(localDir, name);
        return localFile.getAbsolutePath();
    }

    /**
     * The file name is the url's MD5 followed by its last path segment, so each url has its own
     * path.
     */
    private String getBinaryLocalFilePath(final String url) {
        if (TextUtils.isEmpty(mCacheBinaryDir) || TextUtils.isEmpty(url)) {
            return null;
        }
        File localDir = new File(mCacheBinaryDir);
        Uri urlObj = Uri.parse(url);
        String name = urlObj.getLastPathSegment();
        // A url with no path segment, such as a bare host, gets no binary path, and writeResponse
        // then writes no file for it.
        if (name == null || TextUtils.isEmpty(name)) {
            return null;
        }
        File localFile = new File(localDir, Utils.md5(url) + "_" + name);
        return localFile.getAbsolutePath();
    }

    /**
     * 写缓存
     *
     * @param response 缓存数据
     * @param mode     缓存方式（0 不缓存，2 同时写入文件缓存）
     */
    public synchronized void writeResponse(Response response, int mode) {
        // Any other non-zero mode, such as 1, fills only the memory cache.
        if (mode == 0) {
            return;
        }
        if (response == null) {
            return;
        }
        String url = response.url;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Replaces any earlier entry for the same url and runs before the file step, so the memory
        // entry stands even when no file is written.
        mMemoryCache.put(url, response);

        if (mode == 2) {
            // 放入文件缓存
            String fileName = getLocalFilePath(url);
            if (TextUtils.isEmpty(fileName)) {
                return;
            }

            if (!Utils.isTextContent(response.contentType)) {
                // 非文本文件
                // 仅存储二进制文件并记录文件位置
                response.httpBodyFile = getBinaryLocalFilePath(url);
                if (response.httpBodyFile != null) {
                    JSONObject res = response.toJSON();
                    Utils.writeFile(fileName, res.toString());
                }

            } else if (!TextUtils.isEmpty(response.httpBody)) {
                // 存储成json
                JSONObject res = response.toJSON();
                Utils.writeFile(fileName, res.toString());
            }
        }
    }

    /**
     * 读取缓存
     *
     * @param url 对应url
     * @return 若文件缓存为不可用则返回null
     */
    public synchronized Response getResponse(final String url) {
        Response response = mMemoryCache.get(url);
        if (response != null) {
            return response;
        }

        // On a memory miss the JSON record is read from disk; an empty read gives null.
        String fileName = getLocalFilePath(url);
        String res = Utils.readFile(fileName, "utf-8");
        if (TextUtils.isEmpty(res)) {
            return null;
        }

        response = Response.fromJSON(res);
        if (response != null) {
            // A binary entry is returned only if it still carries a file path, since it has no
            // body to give back without one.
            if (Utils.isTextContent(response.contentType) || !TextUtils.isEmpty(response.httpBodyFile)) {
                mMemoryCache.put(url, response);
            } else {
                // 二进制文件需要保留本地存储文件信息
                response = null;
            }
        }
        return response;
    }
}
