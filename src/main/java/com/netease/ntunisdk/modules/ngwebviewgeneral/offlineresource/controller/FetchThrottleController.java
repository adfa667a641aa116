/*
 * Decides, per URL, whether a fetch may start by keeping an LRU map from URL to a fetching flag
 * and the last completion time. Callers run filterUrlsToFetch, then markFetchStart on the URLs it
 * returned, and finally markFetchComplete or markFetchFailed when each fetch ends. Only completion
 * stamps the time, so a failed URL is judged by its previous completion, or by zero if it never
 * completed. Every map access locks on the map itself.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.controller;

import android.util.LruCache;

import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 拉取频率控制器。
 *
 * <h3>控制逻辑</h3>
 * <ol>
 *   <li>正在拉取 → 本次不再拉取</li>
 *   <li>已有记录且距上次拉取完成时间 &lt; 拉取间隔 → 本次不再拉取（强制拉取除外）</li>
 *   <li>已有记录但距上次拉取完成时间 ≥ 拉取间隔 → 本次立即拉取最新数据</li>
 *   <li>未拉取过 → 立即拉取</li>
 * </ol>
 */
public class FetchThrottleController {

    private static final String TAG = "FetchThrottleController";

    /**
     * 10 × 60 × 1000 = 600000 ms, which is ten minutes; the L suffix makes the product a long.
     */
    private static final long DEFAULT_FETCH_INTERVAL_MS = 10 * 60 * 1000L;

    private static final int DEFAULT_CACHE_SIZE = 100;

    private final LruCache<String, UrlFetchState> mStateCache;

    /**
     * Read through getFetchInterval without taking the map lock.
     */
    private volatile long mFetchIntervalMs;

    /**
     * 构造拉取频率控制器。
     *
     * @param cacheSize       LRU 缓存容量（监控的 URL 数量上限）
     * @param fetchIntervalMs 拉取间隔时间（毫秒），不大于 0 时使用默认值
     */
    public FetchThrottleController(int cacheSize, long fetchIntervalMs) {
        // A zero or negative argument becomes the default, so passing 0 gives 600000 ms.
        if (fetchIntervalMs <= 0) {
            fetchIntervalMs = DEFAULT_FETCH_INTERVAL_MS;
        }
        this.mFetchIntervalMs = fetchIntervalMs;
        // sizeOf is not overridden, so cacheSize counts entries. LruCache rejects a maxSize of
        // zero or less with an IllegalArgumentException.
        this.mStateCache = new LruCache<String, UrlFetchState>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key,
                                        UrlFetchState oldValue, UrlFetchState newValue) {
                // entryRemoved also runs for replacements and explicit removes with evicted false.
                // Only capacity evictions of a URL still marked fetching are logged, because
                // losing that entry drops its flag and the URL would pass the filter again.
                if (evicted && oldValue != null && oldValue.isFetching) {
                    OfflineResourceLog.w(TAG, "LruCache evicted a fetching URL: " + key);
                }
            }
        };
    }

    /**
     * 使用默认参数构造拉取频率控制器（缓存上限 100，间隔 10 分钟）。
     */
    public FetchThrottleController() {
        this(DEFAULT_CACHE_SIZE, DEFAULT_FETCH_INTERVAL_MS);
    }

    /**
     * <p>筛除正在拉取的 URL、筛除距离上次拉取完成时间未超过拉取间隔的 URL。
     * 拉取完成时间在 {@link #markFetchComplete(String)} / {@link #markFetchComplete(List)} 中记录，
     * 拉取失败（{@link #markFetchFailed(String)}）不会更新该时间。</p>
     *
     * @param requestedUrls 待拉取的 JSON 配置文件 URL 列表
     * @param force         是否强制拉取（跳过频率控制）
     * @return 经频率控制后允许拉取的 URL 列表
     */
    public List<String> filterUrlsToFetch(List<String> requestedUrls, boolean force) {
        List<String> result = new ArrayList<>();
        // now and the interval are read once, so every URL in the batch is judged against the same
        // instant.
        long now = System.currentTimeMillis();
        long interval = getFetchInterval();

        synchronized (mStateCache) {
            for (String url : requestedUrls) {
                // get also moves the entry to most-recently-used, so URLs that keep being queried
                // resist eviction.
                UrlFetchState state = mStateCache.get(url);

                // 未拉取过，立即允许
                if (state == null) {
                    result.add(url);
                    continue;
                }

                // 正在拉取，阻止
                if (state.isFetching) {
                    if (OfflineResourceLog.isDebug()) {
                        OfflineResourceLog.d(TAG, "filterUrlsToFetch: url is fetching, skip. url=" + url);
                    }
                    continue;
                }

                // 强制拉取：跳过拉取间隔判断，但已经在拉取的仍然阻止
                if (force) {
                    result.add(url);
                    continue;
                }

                // 距离上次拉取完成时间已超过拉取间隔，允许立即拉取最新数据
                if (now - state.lastFetchTime >= interval) {
                    result.add(url);
                    continue;
                }

                // 在拉取间隔内，不再拉取
                if (OfflineResourceLog.isDebug()) {
                    OfflineResourceLog.d(TAG, "filterUrlsToFetch: within interval, skip. url=" + url
                            + ", elapsed=" + (now - state.lastFetchTime) + "ms");
                }
            }
        }

        // Order follows requestedUrls. A URL listed twice is returned twice, because this method
        // changes no state.
        return result;
    }

    /**
     * 查询指定 URL 是否正在拉取中。
     */
    public boolean isFetching(String url) {
        synchronized (mStateCache) {
            UrlFetchState state = mStateCache.get(url);
            return state != null && state.isFetching;
        }
    }

    /**
     * 标记单个 URL 开始拉取（设置拉取中状态）。
     */
    public void markFetchStart(String url) {
        synchronized (mStateCache) {
            UrlFetchState state = mStateCache.get(url);
            // put may evict the least recently used entry to stay within capacity.
            if (state == null) {
                state = new UrlFetchState();
                mStateCache.put(url, state);
            }
            state.isFetching = true;
        }
    }

    /**
     * 批量标记 URL 开始拉取。
     */
    public void markFetchStart(List<String> urls) {
        synchronized (mStateCache) {
            for (String url : urls) {
                UrlFetchState state = mStateCache.get(url);
                if (state == null) {
                    state = new UrlFetchState();
                    mStateCache.put(url, state);
                }
                state.isFetching = true;
            }
        }
    }

    /**
     * 标记单个 URL 拉取完成并记录最后拉取时间。
     */
    public void markFetchComplete(String url) {
        // The timestamp is taken before waiting on the lock.
        long now = System.currentTimeMillis();
        synchronized (mStateCache) {
            UrlFetchState state = mStateCache.get(url);
            // Completion without a prior start still creates an entry, so the URL is throttled
            // from now on.
            if (state == null) {
                state = new UrlFetchState();
                mStateCache.put(url, state);
            }
            state.isFetching = false;
            state.lastFetchTime = now;
        }
    }

    /**
     * 批量标记 URL 拉取完成并记录最后拉取时间。
     */
    public void markFetchComplete(List<String> urls) {
        long now = System.currentTimeMillis();
        synchronized (mStateCache) {
            for (String url : urls) {
                UrlFetchState state = mStateCache.get(url);
                if (state == null) {
                    state = new UrlFetchState();
                    mStateCache.put(url, state);
                }
                state.isFetching = false;
                state.lastFetchTime = now;
            }
        }
    }

    /**
     * 标记单个 URL 拉取失败（只清除拉取中标记，不更新 lastFetchTime）。
     */
    public void markFetchFailed(String url) {
        synchronized (mStateCache) {
            UrlFetchState state = mStateCache.get(url);
            // An unknown URL is a no-op. lastFetchTime is left unchanged, so the interval check
            // still uses the last successful completion.
            if (state != null) {
                state.isFetching = false;
            }
        }
    }

    /**
     * 批量标记 URL 拉取失败。
     */
    public void markFetchFailed(List<String> urls) {
        synchronized (mStateCache) {
            for (String url : urls) {
                UrlFetchState state = mStateCache.get(url);
                if (state != null) {
                    state.isFetching = false;
                }
            }
        }
    }

    /**
     * 获取当前生效的拉取间隔时间（毫秒）。
     */
    public long getFetchInterval() {
        return mFetchIntervalMs;
    }

    /**
     * 清除所有缓存状态，用于完全重置。
     */
    public void clear() {
        synchronized (mStateCache) {
            // evictAll reports each entry as evicted, so entries still marked fetching produce the
            // eviction warning here too.
            mStateCache.evictAll();
        }
    }

    /**
     * 移除单个 URL 的缓存状态。
     */
    public void remove(String url) {
        synchronized (mStateCache) {
            // remove reports evicted as false, so no warning is logged even for a fetching URL.
            mStateCache.remove(url);
        }
    }

    /**
     * URL 拉取状态内部 POJO。
     */
    private static class UrlFetchState {
        /** 是否正在拉取中。拉取中的 URL 被阻止重复拉取。 */
        volatile boolean isFetching = false;

        /**
         * 最后一次拉取完成时间（{@link System#currentTimeMillis()}）。
         * 距当前时间已超过拉取间隔时，允许拉取最新数据。
         * 仅在 {@link #isFetching} 为 false 时生效
         */
        volatile long lastFetchTime = 0L;
    }
}
