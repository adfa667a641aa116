/*
 * Singleton that decides whether a WebView sub-resource URL can be answered from locally stored
 * offline files, and schedules background refreshes of offline projects. init wires a worker
 * executor, a three-thread download executor, file storage, a throttle controller and a
 * coordinator. It groups the configured page URLs by CDN prefix into mProjectMap, then queues one
 * fetch request per configured page URL. intercept picks the project with the longest matching
 * prefix, serves the file when storage has it, and asks the coordinator to refresh that project's
 * pages on every matching request. The coordinator calls updateProjectMap to rekey entries. Before
 * init or after destroy, intercept, preload and the trigger methods return null or do nothing.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.collection.LruSetCache;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor.HandlerTaskExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor.ITaskExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.executor.ThreadPoolTaskExecutor;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.controller.FetchThrottleController;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.coordinator.OfflineResourceCoordinator;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.downloader.HttpOfflineResourceDownloader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineProjectEntry;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceData;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.PageFetchRequest;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.fetcher.HttpOfflineResourceFetcher;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.storage.FileOfflineResourceStorage;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.storage.IOfflineResourceStorage;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.util.OfflineResourcePathUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 离线资源核心管理器
 * 提供拦截、预加载等核心能力
 *
 * <p>使用示例：</p>
 * <pre>{@code
 * OfflineResourceManager manager = OfflineResourceManager.getInstance();
 * manager.init(context, config);
 *
 * // 预加载
 * manager.preload(urlList);
 *
 * // 拦截请求
 * WebResourceResponse response = manager.intercept(webView, url);
 * }</pre>
 */
public class OfflineResourceManager {

    private static final String TAG = "OfflineResourceManager";

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed instance.
     */
    private static volatile OfflineResourceManager sInstance;

    // 缓存的 URL 集合
    private static final int URL_STATE_CACHE_SIZE = 100;
    /**
     * Capacity given to the LruSetCache. The set is only a fast path: when a URL is absent,
     * interceptInternal still checks mStorage.exists, so a stored file is served either way.
     */
    private static final int CACHED_URLS_MAX_SIZE = 30;
    private final Set<String> mCachedUrls = new LruSetCache<>(CACHED_URLS_MAX_SIZE);

    // 离线项目映射表：key 为 cdnPrefix 或 jsonUrl（临时），value 为对应的离线项目
    // 使用 ConcurrentHashMap 保证线程安全
    private final ConcurrentHashMap<String, OfflineProjectEntry> mProjectMap = new ConcurrentHashMap<>();

    // 上下文
    private Context mContext;

    // 配置
    private OfflineResourceConfig mConfig;

    // 工作线程执行器
    private ITaskExecutor mWorkerExecutor;

    // 下载线程执行器
    private ITaskExecutor mDownloadExecutor;

    // 主线程 Handler
    private Handler mMainHandler;

    // 存储实例
    private IOfflineResourceStorage mStorage;

    // 频率控制器
    private FetchThrottleController mThrottleController;

    // 协调器
    private OfflineResourceCoordinator mCoordinator;

    // 初始化状态，使用 volatile 保证多线程可见性
    private volatile boolean mInitialized = false;

    // 当前页面 URL（由 OfflineResourceClient 在拦截请求时保存，用于异步更新）
    private volatile String mCurrentPageUrl;

    /**
     * 私有构造器
     */
    private OfflineResourceManager() {
    }

    /**
     * 获取单例实例
     *
     * @return OfflineResourceManager 实例
     */
    public static OfflineResourceManager getInstance() {
        if (sInstance == null) {
            synchronized (OfflineResourceManager.class) {
                // Second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (sInstance == null) {
                    sInstance = new OfflineResourceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化离线资源管理器
     *
     * @param context 应用上下文
     * @param config  配置信息
     */
    public void init(Context context, OfflineResourceConfig config) {
        // A repeated init is ignored, even with a different config. After destroy clears the flag,
        // init runs again and builds new executors, storage and coordinator.
        if (mInitialized) {
            return;
        }

        // Keeping the application context rather than the given one stops this long-lived
        // singleton from holding an Activity.
        this.mContext = context.getApplicationContext();
        // A null config falls back to defaults, so the getters used below always have an object to
        // read.
        this.mConfig = config != null ? config : new OfflineResourceConfig();

        // 初始化工作线程 Handler
        this.mWorkerExecutor = new HandlerTaskExecutor("OfflineResource-Worker",10);

        // 初始化下载线程池
        this.mDownloadExecutor = new ThreadPoolTaskExecutor(
                3, // 线程数
                runnable -> new Thread(runnable, "OfflineResource-Downloader")
        );

        // 初始化主线程 Handler
        this.mMainHandler = new Handler(Looper.getMainLooper());

        // 初始化存储
        this.mStorage = new FileOfflineResourceStorage(mContext, mWorkerExecutor,mMainHandler);

        // 初始化协调器依赖
        HttpOfflineResourceFetcher fetcher = new HttpOfflineResourceFetcher(mWorkerExecutor);
        // The fetcher and the storage both run on the single worker executor, while the downloader
        // writes into the same storage from the three-thread pool.
        HttpOfflineResourceDownloader downloader = new HttpOfflineResourceDownloader(mStorage, mDownloadExecutor);

        // 初始化频率控制器
        this.mThrottleController = new FetchThrottleController(URL_STATE_CACHE_SIZE, this.mConfig.getCheckIntervalMs());

        // 初始化协调器
        File cacheDir = OfflineResourcePathUtil.getCacheRootDir(mContext);

        // The coordinator receives the same mCachedUrls instance that interceptInternal reads,
        // plus updateProjectMap as a callback, so both sides share this state.
        this.mCoordinator = new OfflineResourceCoordinator(
                fetcher,
                downloader,
                mStorage,
                mThrottleController,
                mWorkerExecutor,
                mCachedUrls,
                cacheDir,
                mConfig.getOfflineUrlMap(),
                this::updateProjectMap
        );

        // 构建初始项目映射表
        buildInitialProjectMap(this.mConfig.getOfflineUrlMap());

        // The flag is set only after every field and mProjectMap are filled. Its volatile write
        // makes them visible to any thread that then reads it as true.
        mInitialized = true;
        OfflineResourceLog.i(TAG, "离线资源初始化完成, init: completed, projectMap entries = " + mProjectMap.size());

        // 自动触发预拉取：对 offlineUrlMap 中的所有 URL 进行轻量检测
        Map<String, String> offlineUrlMap = this.mConfig.getOfflineUrlMap();
        // With no configured page URLs, no project exists and nothing is fetched at startup.
        if (!offlineUrlMap.isEmpty()) {
            // 构建预加载集合，用于快速判断特定 URL 是否应该预加载
            Set<String> preloadSet = new HashSet<>(this.mConfig.getPreloadUrlList());
            List<PageFetchRequest> requests = new ArrayList<>(offlineUrlMap.size());
            for (String url : offlineUrlMap.keySet()) {
                // Example: map {A→P, B→P} with preload list [B] yields requests (A, false) and (B,
                // true). Preload entries absent from offlineUrlMap produce no request here.
                boolean isPreload = preloadSet.contains(url);
                requests.add(new PageFetchRequest(url, isPreload));
            }
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "离线资源初始化完成, init: scheduling " + requests.size() + " fetch requests (preload=" + preloadSet.size() + ")");
            }
            this.mCoordinator.executeRequestsAsync(requests, true);
        }
    }

    /**
     * 检查是否已初始化
     *
     * @return 是否已初始化
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * 设置当前页面 URL
     * 由 {@link OfflineResourceClient} 在拦截请求时自动调用
     *
     * @param pageUrl 当前页面 URL
     */
    public void setCurrentPageUrl(String pageUrl) {
        // Written on whatever thread calls shouldInterceptRequest and read in triggerAsyncUpdate.
        // The latest main-frame request wins.
        this.mCurrentPageUrl = pageUrl;
        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "setCurrentPageUrl: " + pageUrl);
        }
    }

    /**
     * 预加载URL列表
     *
     * @param urlList 需要预加载的URL列表
     */
    public void preload(List<String> urlList) {
        if (!mInitialized) {
            OfflineResourceLog.w(TAG, "preload: not initialized");
            return;
        }

        // urlList must not be null; an empty list is only logged.
        if (urlList.isEmpty()) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "preload: urlList is empty, skip");
            }
            return;
        }

        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "preload: start with " + urlList.size() + " URLs");
        }

        // 预加载操作复用协调器的异步执行能力
        this.mCoordinator.executeAsync(urlList, true);
    }

    /**
     * 异步触发离线资源更新，使用内部保存的当前页面 URL
     *
     * @param forceUpdate 是否强制更新
     */
    public void triggerAsyncUpdate(boolean forceUpdate) {
        if (!mInitialized) {
            return;
        }

        // Reading the volatile field once into a local keeps the check and the scheduled URL the
        // same value if another main frame arrives meanwhile.
        String currentPageUrl = mCurrentPageUrl;
        if (currentPageUrl == null || currentPageUrl.isEmpty()) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "triggerAsyncUpdate: currentPageUrl is null, skip");
            }
            return;
        }

        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "triggerAsyncUpdate: scheduling async fetch for " + currentPageUrl);
        }

        List<String> urlList = Collections.singletonList(currentPageUrl);
        this.mCoordinator.executeAsync(urlList, forceUpdate);
    }

    /**
     * 根据资源 URL 异步触发离线资源更新
     * 用于运行时缓存未命中时，请求对应离线项目的页面列表
     *
     * @param resourceUrl 资源 URL
     */
    public void triggerUpdateByResourceUrl(String resourceUrl) {
        if (!mInitialized) {
            return;
        }

        // 通过资源 URL 查找对应的离线项目
        OfflineProjectEntry project = findProjectByCdnPrefix(resourceUrl);
        if (project == null) {
            return;
        }

        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "triggerUpdateByResourceUrl: triggering update for project "
                    + project.getCdnPrefix() + ", pageUrls=" + project.getPageUrls().size());
        }

        // forceUpdate=false
        this.mCoordinator.executeAsync(project.getPageUrls(), false);
    }

    /**
     * 拦截 WebView 请求
     *
     * @param view WebView 实例
     * @param url  请求 URL
     * @return 拦截响应，返回 null 表示不拦截，走原始请求
     */
    public WebResourceResponse intercept(WebView view, String url) {
        try {
            // 核心异常隔离：任何异常都不得传播给 WebView
            return interceptInternal(url);
        } catch (Exception e) {
            // Any exception becomes null, so the WebView fetches the URL itself.
            OfflineResourceLog.e(TAG, "intercept: unexpected error, fallback to WebView default, url=" + url, e);
            return null;
        }
    }

    /**
     * 拦截逻辑
     *
     * @param url 请求 URL
     * @return 拦截响应
     */
    private WebResourceResponse interceptInternal(String url) {
        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.i(TAG, "intercept, url: " + url + ", mCurrentPageUrl: " + mCurrentPageUrl);
        }
        // 降级检查
        if (!mInitialized) {
            return null;
        }

        // 查找匹配的离线项目
        OfflineProjectEntry project = findProjectByCdnPrefix(url);
        if (project == null) {
            return null;
        }

        // The in-memory set is checked first; the storage check runs only when the URL is not in
        // it. Either one counts as cached.
        if (!mCachedUrls.contains(url) && !mStorage.exists(url)) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "intercept: cache miss, url=" + url);
            }
            // 资源未缓存，触发所属项目的更新
            triggerUpdateByResourceUrl(url);
            return null;
        }
        // 读取缓存文件，读取失败时走 WebView 默认请求
        InputStream inputStream = mStorage.getInputStream(url);
        if (inputStream == null) {
            // 读取缓存失败，触发更新，尝试修复
            mCachedUrls.remove(url);
            OfflineResourceLog.w(TAG, "intercept: cache file read failed, url=" + url);
            triggerUpdateByResourceUrl(url);
            return null;
        }

        // A cache hit also schedules a project refresh, so all three outcomes for a matched
        // project reach triggerUpdateByResourceUrl.
        triggerUpdateByResourceUrl(url);

        String mimeType = mStorage.getMimeType(url);
        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "intercept: cache hit, url=" + url);
        }

        Map<String, String> headers = new HashMap<>();
        // These CORS headers let a page on another origin read the local response as it would a
        // cross-origin CDN reply. Every hit is reported as 200 OK with UTF-8 declared, whatever
        // its type.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        headers.put("Access-Control-Allow-Headers", "*");
        return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, inputStream);
    }

    /**
     * 根据初始配置构建项目映射表
     * 将 offlineUrlMap 中相同 cdnPrefix 的 URL 归为一个项目
     *
     * @param offlineUrlMap 离线 URL 映射配置
     */
    private void buildInitialProjectMap(Map<String, String> offlineUrlMap) {
        // Must run before mInitialized is set, since intercept depends on these entries.
        if (offlineUrlMap.isEmpty()) {
            return;
        }

        // 按 cdnPrefix 分组
        // key: cdnPrefix, value: 同一项目下的所有 pageUrl 列表
        Map<String, List<String>> prefixToUrlsMap = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : offlineUrlMap.entrySet()) {
            String pageUrl = entry.getKey();
            // Key is the page URL, value its CDN prefix. Example: {A→P, B→P, C→Q} groups into
            // P:[A, B] and Q:[C].
            String cdnPrefix = entry.getValue();

            // Entries with a null or empty page URL or prefix are dropped and never fetched
            // through a project.
            if (pageUrl == null || pageUrl.isEmpty() || cdnPrefix == null || cdnPrefix.isEmpty()) {
                continue;
            }

            List<String> urls = prefixToUrlsMap.get(cdnPrefix);
            if (urls == null) {
                urls = new ArrayList<>();
                prefixToUrlsMap.put(cdnPrefix, urls);
            }
            urls.add(pageUrl);
        }

        // 构建项目映射表
        for (Map.Entry<String, List<String>> entry : prefixToUrlsMap.entrySet()) {
            String cdnPrefix = entry.getKey();
            List<String> pageUrls = entry.getValue();

            // 初始阶段以 cdnPrefix 作为 jsonUrl
            String jsonUrl = cdnPrefix;
            OfflineProjectEntry projectEntry = new OfflineProjectEntry(cdnPrefix, pageUrls, jsonUrl);
            // 使用 cdnPrefix 作为 key
            mProjectMap.put(cdnPrefix, projectEntry);
        }

        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "buildInitialProjectMap: built " + mProjectMap.size() +
                    " entries from " + offlineUrlMap.size() + " url mappings");
        }
    }

    /**
     * 更新项目映射表（由 Coordinator 回调）
     * 将原来以 jsonUrl 为临时 key 的条目重新以 cdnPrefix 为 key 存储
     *
     * @param jsonUrl       资源清单文件 URL
     * @param resourceData  资源数据对象（包含 cdnPrefix）
     */
    public void updateProjectMap(String jsonUrl, OfflineResourceData resourceData) {
        String cdnPrefix = resourceData.getCdnPrefix();
        // Without a prefix the entry stays under its old key, so lookups keep matching the old
        // prefix.
        if (cdnPrefix == null || cdnPrefix.isEmpty()) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.w(TAG, "updateProjectMap: cdnPrefix is empty, keeping temp key");
            }
            return;
        }

        // 1. 从 mProjectMap 中移除以 jsonUrl 为临时 key 的 entry
        OfflineProjectEntry tempEntry = mProjectMap.remove(jsonUrl);
        if (tempEntry == null) {
            if (OfflineResourceLog.isDebug()) {
                OfflineResourceLog.d(TAG, "updateProjectMap: no temp entry for jsonUrl=" + jsonUrl);
            }
            return;
        }

        // 2. 创建新的 OfflineProjectEntry，使用 cdnPrefix 作为 key
        OfflineProjectEntry newEntry = new OfflineProjectEntry(cdnPrefix, tempEntry.getPageUrls(), jsonUrl);
        // 3. 以 cdnPrefix 为 key 重新加入 mProjectMap
        mProjectMap.put(cdnPrefix, newEntry);

        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.d(TAG, "updateProjectMap: updated key from jsonUrl to cdnPrefix=" + cdnPrefix
                    + ", pageUrls=" + tempEntry.getPageUrls().size());
        }
    }

    /**
     * 根据 URL 查找匹配的离线项目（最长前缀匹配）
     * 通过遍历 mProjectMap 中所有的 key (cdnPrefix)，
     * 找到与 url 匹配的最长前缀那一项。
     *
     * @param url 资源 URL
     * @return 匹配的离线项目，找不到返回 null
     */
    public OfflineProjectEntry findProjectByCdnPrefix(String url) {
        // url must not be null.
        if (url.isEmpty() || mProjectMap.isEmpty()) {
            return null;
        }

        OfflineProjectEntry bestMatch = null;
        int maxLen = -1;

        for (Map.Entry<String, OfflineProjectEntry> entry : mProjectMap.entrySet()) {
            String cdnPrefix = entry.getKey();
            // 补齐后缀 / 确保边界安全
            String prefixToMatch = cdnPrefix.endsWith("/") ? cdnPrefix : (cdnPrefix + "/");

            if (url.startsWith(prefixToMatch)) {
                // Longest prefix wins: for a URL under both static/ and static/game/, the
                // static/game entry is chosen. Among equal lengths, the first one iterated stays.
                if (cdnPrefix.length() > maxLen) {
                    maxLen = cdnPrefix.length();
                    bestMatch = entry.getValue();
                }
            }
        }

        return bestMatch;
    }

    /**
     * 销毁管理器
     * 释放所有资源，包括关闭线程池、清空内存缓存等。
     * 销毁后如需再次使用，需要重新调用 {@link #init(Context, OfflineResourceConfig)} 进行初始化。
     */
    public void destroy() {
        // 标记为未初始化状态，停止接受新请求
        mInitialized = false;
        // 关闭工作线程 Handler
        if (mWorkerExecutor != null) {
            // mInitialized is cleared first, so new intercept and trigger calls return early while
            // the executors shut down. Storage, coordinator and mCurrentPageUrl are not reset; the
            // next init replaces all but mCurrentPageUrl.
            mWorkerExecutor.shutdown();
        }
        // 关闭下载线程池
        if (mDownloadExecutor != null) {
            mDownloadExecutor.shutdown();
        }
        // 清空内存缓存
        mCachedUrls.clear();
        // With the map empty, findProjectByCdnPrefix returns null until init rebuilds it.
        mProjectMap.clear();
        // 清理频率控制器
        if (mThrottleController != null) {
            mThrottleController.clear();
        }
        if (OfflineResourceLog.isDebug()) {
            OfflineResourceLog.i(TAG, "destroy: done");
        }
    }
}
