/*
 * Keeps one typed config in memory. It is seeded from the persistent cache during construction and
 * replaced by successful remote fetches. checkAndRefresh asks the policy using the cached last
 * fetch time, while forceRefresh skips that check; both go through fetchAsync, which allows only
 * one fetch in flight. Fetch results are moved onto this provider's own worker thread, where they
 * are parsed and stored in memory and cache, and each listener is then notified on the main
 * thread. destroy clears the listeners and stops the worker.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigCache;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigFetcher;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigParser;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.IRemoteConfigProvider;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ext.config.core.RemoteConfigCheckPolicy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigProvider<T> implements IRemoteConfigProvider<T> {
    private static final String TAG = "ConfigProvider";

    public interface ConfigLogger {
        void d(String tag, String msg);
        void w(String tag, String msg);
        void e(String tag, String msg);
    }

    private final String configUrl;
    private final String cacheKey;
    private final IRemoteConfigFetcher fetcher;
    private final IRemoteConfigCache cache;
    private final IRemoteConfigParser<T> parser;
    private final RemoteConfigCheckPolicy checkPolicy;
    private final ConfigLogger logger;

    /**
     * Copy-on-write lets notifyConfigChanged iterate while other threads add or remove listeners.
     */
    private final List<OnConfigChangedListener<T>> listeners = new CopyOnWriteArrayList<>();  // thread-safe
    protected final Handler workerHandler;
    private final Handler mainHandler;

    /**
     * Volatile, so getConfig on any thread sees the value last written by the constructor or the
     * worker thread.
     */
    private volatile T memoryConfig;
    /**
     * Set in fetchAsync and cleared only after the fetcher's callback has been handled on the
     * worker thread.
     */
    private final AtomicBoolean isFetching = new AtomicBoolean(false);

    public RemoteConfigProvider(
            String configUrl,
            String cacheKey,
            IRemoteConfigFetcher fetcher,
            IRemoteConfigCache cache,
            IRemoteConfigParser<T> parser,
            RemoteConfigCheckPolicy checkPolicy,
            ConfigLogger logger) {

        // Only the URL and cache key are checked; the logger may be null because the log helpers
        // test for it.
        if (TextUtils.isEmpty(configUrl)) {
            throw new IllegalArgumentException("configUrl cannot be empty");
        }
        if (TextUtils.isEmpty(cacheKey)) {
            throw new IllegalArgumentException("cacheKey cannot be empty");
        }

        this.configUrl = configUrl;
        this.cacheKey = cacheKey;
        this.fetcher = fetcher;
        this.cache = cache;
        this.parser = parser;
        this.checkPolicy = checkPolicy;
        this.logger = logger;

        HandlerThread handlerThread = new HandlerThread("ConfigProvider-" + cacheKey);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        // Runs synchronously on the constructing thread, so getConfig can return the cached config
        // as soon as construction finishes.
        loadFromCache();
    }

    @Override
    public T getConfig() {
        return memoryConfig;
    }

    @Override
    public void checkAndRefresh() {
        // The timestamp is saved only after a successful parse, so failed fetches leave it
        // unchanged and the next check asks the policy again with the old time.
        long lastFetchTime = cache.getLastFetchTime(cacheKey);
        if (checkPolicy.shouldRefetch(lastFetchTime)) {
            logD("checkAndRefresh: should refetch, lastFetchTime=" + lastFetchTime);
            fetchAsync();
        } else {
            logD("checkAndRefresh: skip, lastFetchTime=" + lastFetchTime);
        }
    }

    @Override
    public void forceRefresh() {
        logD("forceRefresh");
        fetchAsync();
    }

    @Override
    public void addOnConfigChangedListener(OnConfigChangedListener<T> listener) {
        // A listener that is already registered is not added again, so it is notified once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeOnConfigChangedListener(OnConfigChangedListener<T> listener) {
        listeners.remove(listener);
    }

    private void loadFromCache() {
        String json = cache.load(cacheKey);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                T config = parser.parse(jsonObject);
                if (config != null) {
                    memoryConfig = config;
                    logD("loadFromCache: success");
                } else {
                    logW("loadFromCache: parse failed");
                }
            } catch (JSONException e) {
                logW("loadFromCache: invalid json format");
            }
        } else {
            logD("loadFromCache: no cache");
        }
    }

    private void fetchAsync() {
        // While a fetch is pending, any further call returns here, including one from
        // forceRefresh, which is then dropped rather than queued.
        if (!isFetching.compareAndSet(false, true)) {
            logD("fetchAsync: already fetching, skip");
            return;
        }
        logD("fetchAsync: start fetching from " + configUrl);
        fetcher.fetch(configUrl, new IRemoteConfigFetcher.FetchCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Posting moves parsing, cache writes and the flag reset onto this provider's
                // thread instead of the fetcher's callback thread.
                workerHandler.post(() -> handleFetchSuccess(json));
            }

            @Override
            public void onFailure(Exception e) {
                workerHandler.post(() -> handleFetchFailure(e));
            }
        });
    }

    private void handleFetchSuccess(JSONObject json) {
        try {
            T config = parser.parse(json);
            // A null result keeps the previous config and timestamp, so the next checkAndRefresh
            // may fetch again.
            if (config != null) {
                memoryConfig = config;
                long now = System.currentTimeMillis();
                // This timestamp is what checkAndRefresh later reads back through
                // getLastFetchTime.
                cache.save(cacheKey, json.toString(), now);
                logD("handleFetchSuccess: config updated");
                notifyConfigChanged(config);
            } else {
                logW("handleFetchSuccess: parse failed");
            }
        } catch (Exception e) {
            logE("handleFetchSuccess: parsing failed: " + e.getMessage());
        } finally {
            // Reset even if parsing or saving throws, so later refreshes are not blocked.
            isFetching.set(false);
        }
    }

    private void handleFetchFailure(Exception e) {
        logE("handleFetchFailure: " + e.getMessage());
        isFetching.set(false);
    }

    private void notifyConfigChanged(T config) {
        for (OnConfigChangedListener<T> listener : listeners) {
            // Each listener gets its own main-thread post with the same config instance; a
            // listener removed after the post still receives it.
            mainHandler.post(() -> listener.onConfigChanged(config));
        }
    }

    private void logD(String msg) {
        // Every message is prefixed with the cache key so logs from different providers can be
        // told apart.
        if (logger != null) logger.d(TAG, "[" + cacheKey + "] " + msg);
    }

    private void logW(String msg) {
        if (logger != null) logger.w(TAG, "[" + cacheKey + "] " + msg);
    }

    private void logE(String msg) {
        if (logger != null) logger.e(TAG, "[" + cacheKey + "] " + msg);
    }

    @Override
    public void destroy() {
        listeners.clear();
        // After this, fetch results that arrive are not handled, so memory, cache and listeners
        // stay unchanged.
        workerHandler.getLooper().quitSafely();
        logD("destroyed");
    }
}
