/*
 * Holds localized guide texts keyed by language and text key. They are filled first from a
 * SharedPreferences cache, else from a Base64-encoded JSON asset, and then replaced by a hot
 * update fetched through a host-supplied AsyncProxy. setConfig and setAsyncNetworkProxy must be
 * called before init or initAsync for the update check to run; otherwise the check ends with a
 * failure message and only local texts are used. An update is two requests: a config check whose
 * hash is compared with currentHash, then, if the hash differs, a download of the full text JSON,
 * which is parsed, persisted with its hash and announced to the UpdateListener. Lookups go through
 * mapLanguageCode so that SDK language names such as ZH_CN reach the lowercase codes used as cache
 * keys.
 */
package com.netease.ntunisdk.order_assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 文案管理器，负责管理后台下发的多语言文案
 * 支持预置文案、缓存、热更新
 */
public class CopywritingManager {

    private static final String TAG = "SdkOrderAssistant";
    private static final String PRESET_FILE_NAME = "order_assistant_guide_preset.json";
    private static final String PREF_NAME = "order_assistant_guide_copywriting";
    private static final String PREF_KEY_HASH = "config_hash";
    private static final String PREF_KEY_COPYWRITING_DATA = "copywriting_data";

    /**
     * Application context, set by init or initAsync; while it is null, cache loading, preset
     * loading and cache saving all do nothing.
     */
    private Context context;
    /**
     * Read at update time for the URL fields and at lookup time for the default language, so a
     * later setLanguage on it changes what getCopywriting(key) returns.
     */
    private GuideConfig config;
    private AsyncProxy<NetworkResponse, NetworkRequest> asyncNetworkProxy;
    private UpdateListener updateListener;

    // 文案数据缓存
    private final Map<String, Map<String, String>> copywritingCache = new ConcurrentHashMap<>();
    /**
     * Union of text keys across all languages from the last successful parse; a key present in
     * only one language still counts here.
     */
    private final Set<String> allKeys = new HashSet<>();

    /**
     * Hash of the applied text data, as stored in preferences or received from the server; the
     * empty default differs from any non-empty server hash, so a first check downloads.
     */
    private String currentHash = "";
    /**
     * Written on the init worker thread and read from other threads, hence volatile; it is set
     * once loading finishes, whether or not any text was actually loaded.
     */
    private volatile boolean initialized = false;

    // 语言代码映射表（支持20种语言）
    private static final Map<String, String> LANGUAGE_MAPPING = new HashMap<>();

    static {
        // Keys are upper-case SDK language names and AUTO falls back to en-us; values are the
        // lowercase codes expected as top-level keys of the text JSON.
        LANGUAGE_MAPPING.put("AUTO", "en-us");
        LANGUAGE_MAPPING.put("ZH_CN", "zh-cn");
        LANGUAGE_MAPPING.put("ZH_HK", "zh-hk");
        LANGUAGE_MAPPING.put("ZH_TW", "zh-tw");
        LANGUAGE_MAPPING.put("EN", "en-us");
        LANGUAGE_MAPPING.put("ES", "es-es");
        LANGUAGE_MAPPING.put("PT", "pt-pt");
        LANGUAGE_MAPPING.put("AR", "ar-ae");
        LANGUAGE_MAPPING.put("DE", "de-de");
        LANGUAGE_MAPPING.put("FR", "fr-fr");
        LANGUAGE_MAPPING.put("IN", "in-id");
        LANGUAGE_MAPPING.put("IT", "it-it");
        LANGUAGE_MAPPING.put("JA", "ja-jp");
        LANGUAGE_MAPPING.put("KO", "ko-kr");
        LANGUAGE_MAPPING.put("MS", "ms-mal");
        LANGUAGE_MAPPING.put("NL", "nl-nl");
        LANGUAGE_MAPPING.put("RU", "ru-ru");
        LANGUAGE_MAPPING.put("TH", "th-th");
        LANGUAGE_MAPPING.put("VI", "vi-vn");
        LANGUAGE_MAPPING.put("TR", "tr-tr");
        LANGUAGE_MAPPING.put("HI", "hi-in");
    }

    /**
     * 文案更新监听器
     */
    public interface UpdateListener {
        /**
         * 文案更新回调
         * @param updatedKeys 更新后的全部文案keys
         */
        void onCopywritingUpdated(Set<String> updatedKeys);
    }

    /**
     * 文案初始化回调
     */
    public interface InitCallback {
        /**
         * 初始化完成回调
         * @param success 是否成功初始化
         */
        void onInitComplete(boolean success);
    }

    /**
     * 配置更新回调
     */
    public interface UpdateCallback {
        /**
         * 配置更新完成回调
         * @param success 是否成功
         * @param message 结果消息（成功时为 "Updated successfully" / "Hash unchanged" / "No update needed"）
         */
        void onUpdateComplete(boolean success, String message);
    }

    public CopywritingManager() {
    }

    /**
     * 设置配置
     */
    public void setConfig(GuideConfig config) {
        this.config = config;
    }

    /**
     * 设置异步网络代理
     */
    public void setAsyncNetworkProxy(AsyncProxy<NetworkResponse, NetworkRequest> proxy) {
        this.asyncNetworkProxy = proxy;
    }

    /**
     * 设置更新监听器
     */
    public void setUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * 初始化文案管理器（同步版本，均在当前线程执行）
     * 加载顺序：本地缓存 → 预置文案 → 热更文案（异步网络代理）
     *
     * @param context 上下文
     * @param callback 初始化完成回调
     */
    public void init(Context context, InitCallback callback) {
        // Must be set before the loaders run, because both return early on a null context.
        this.context = context.getApplicationContext();

        LogHelper.i(TAG, "Initializing CopywritingManager (sync)");

        // 1. 优先加载本地缓存，失败或为空时加载预置文案
        if (!loadCachedCopywriting() || copywritingCache.isEmpty()) {
            // Reached when the cache is missing, unparsable, or parsed to no languages (for
            // example a stored {}); if the preset also fails, the cache stays empty and lookups
            // return null.
            loadPresetCopywriting();
        }
        // 2. 检查网络更新
        checkAndUpdate(new UpdateCallback() {
            @Override
            public void onUpdateComplete(boolean success, String message) {
                LogHelper.i(TAG, "Hot update check complete: " + success + ", " + message);
            }
        });

        // Set and reported without waiting for the hot update result unless the proxy calls back
        // synchronously; success is reported even if neither source loaded any text.
        initialized = true;
        if (callback != null) {
            callback.onInitComplete(true);
        }
    }

    /**
     * 初始化文案管理器（异步版本，在工作线程初始化，主线程触发回调和检查更新）
     * 加载顺序：本地缓存 → 预置文案 → 热更文案（异步网络代理）
     *
     * @param context 上下文
     * @param callback 初始化完成回调
     */
    public void initAsync(Context context, InitCallback callback) {
        this.context = context.getApplicationContext();

        LogHelper.i(TAG, "Initializing CopywritingManager (async)");

        // Bound to the main looper, so the init callback and the update check run on the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Only the local loading runs on this thread; network work is started later from the main
        // thread.
        new Thread(() -> {
            try {
                if (!loadCachedCopywriting() || copywritingCache.isEmpty()) {
                    loadPresetCopywriting();
                }
                // Set before posting, so isInitialized can read true slightly before
                // onInitComplete is delivered.
                initialized = true;

                mainHandler.post(() -> {
                    LogHelper.i(TAG, "CopywritingManager async init complete");
                    if (callback != null) {
                        callback.onInitComplete(true);
                    }
                    // Started after the callback returns, so code in onInitComplete sees the
                    // cached or preset texts first.
                    checkAndUpdate(new UpdateCallback() {
                        @Override
                        public void onUpdateComplete(boolean success, String message) {
                            LogHelper.i(TAG, "Hot update check complete: " + success + ", " + message);
                        }
                    });
                });
            } catch (Exception e) {
                // On any exception the caller gets false on the main thread, no update check is
                // started, and initialized is left as it was if the failure came before it was
                // set.
                LogHelper.e(TAG, "Async init error: " + e.getMessage(), e);
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onInitComplete(false);
                    }
                });
            }
        }, "CopywritingManager-Init").start();
    }

    /**
     * 检查并更新配置（异步网络代理，必须通过 setAsyncNetworkProxy 设置）
     *
     * @param callback 更新结果回调
     */
    public void checkAndUpdate(UpdateCallback callback) {
        // Each early return still reports failure through the callback.
        if (asyncNetworkProxy == null) {
            LogHelper.w(TAG, "Async network proxy not set, skip update");
            if (callback != null) {
                callback.onUpdateComplete(false, "Async network proxy not set");
            }
            return;
        }
        if (config == null) {
            LogHelper.w(TAG, "Config not set, skip update");
            if (callback != null) {
                callback.onUpdateComplete(false, "Config not set");
            }
            return;
        }

        // buildConfigCheckUrl dereferences config, so the null check above must stay before this
        // call.
        String checkUrl = buildConfigCheckUrl();
        LogHelper.d(TAG, "Checking config from (async): " + checkUrl);

        // A GET with no body, tagged get_config; the download uses the tag get_copywriting.
        NetworkRequest request = new NetworkRequest(checkUrl, "GET", null, "get_config");
        asyncNetworkProxy.exec(request, new AsyncProxy.Callback<NetworkResponse>() {
            @Override
            public void onSuccess(NetworkResponse response) {
                // A successful transport response still carries a JSON body whose own code field
                // is checked in handleConfigResponse.
                if (response != null && response.isSuccess()) {
                    handleConfigResponse(response.getData(), callback);
                } else {
                    // A null response is reported as Network error; otherwise the response's own
                    // message is passed on.
                    String errorMsg = response != null ? response.getMessage() : "Network error";
                    LogHelper.w(TAG, "Config check failed: " + errorMsg);
                    if (callback != null) {
                        callback.onUpdateComplete(false, errorMsg);
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogHelper.w(TAG, "Config check failed: " + msg);
                if (callback != null) {
                    callback.onUpdateComplete(false, msg);
                }
            }
        });
    }

    /**
     * 构建配置检查URL
     */
    private String buildConfigCheckUrl() {
        // Example: project "p x", app_id a1, cv 1.0, cp a and app_mode 2 give the base URL plus
        // /api/config?project=p+x&app_id=a1&cv=1.0&cp=a&app_mode=2; app_mode is an int appended
        // without encoding, and a null field becomes an empty value.
        return config.getConfigBaseUrl()
                + "/api/config"
                + "?project=" + urlEncode(config.getProject())
                + "&app_id=" + urlEncode(config.getAppId())
                + "&cv=" + urlEncode(config.getClientVersion())
                + "&cp=" + urlEncode(config.getClientPlatform())
                + "&app_mode=" + config.getAppMode();
    }

    /**
     * 处理配置检查响应
     */
    private void handleConfigResponse(String data, UpdateCallback callback) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing code defaults to -1, so a body without it is treated as an error.
            int code = json.optInt("code", -1);

            if (code != 200) {
                String msg = json.optString("msg", "Unknown error");
                LogHelper.w(TAG, "Config response error: " + msg);
                if (callback != null) {
                    callback.onUpdateComplete(false, msg);
                }
                return;
            }

            JSONObject dataJson = json.optJSONObject("data");
            // A successful body without a data object counts as success with nothing to apply.
            if (dataJson == null) {
                LogHelper.i(TAG, "No data in config response, no update needed");
                if (callback != null) {
                    callback.onUpdateComplete(true, "No update needed");
                }
                return;
            }

            // Both fields default to an empty string when absent.
            String newHash = dataJson.optString("hash", "");
            String copywritingUrl = dataJson.optString("url", "");

            // 检查hash是否变化
            if (!TextUtils.isEmpty(newHash) && !newHash.equals(currentHash)) {
                // hash变化，下载新文案
                if (!TextUtils.isEmpty(copywritingUrl)) {
                    // Reached only for a non-empty server hash that differs from currentHash, e.g.
                    // currentHash abc and server hash abd; currentHash is changed only after the
                    // download parses.
                    fetchCopywritingData(copywritingUrl, newHash, callback);
                } else {
                    LogHelper.w(TAG, "URL is empty in config response");
                    if (callback != null) {
                        callback.onUpdateComplete(false, "URL is empty");
                    }
                }
            } else {
                // Also reached when the server hash is empty, which is reported as success.
                LogHelper.i(TAG, "Hash unchanged, no update needed");
                if (callback != null) {
                    callback.onUpdateComplete(true, "Hash unchanged");
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Parse config response error: " + e.getMessage(), e);
            if (callback != null) {
                callback.onUpdateComplete(false, e.getMessage());
            }
        }
    }

    /**
     * 获取文案数据（异步网络代理，必须通过 setAsyncNetworkProxy 设置）
     */
    private void fetchCopywritingData(String url, String newHash, UpdateCallback callback) {
        LogHelper.d(TAG, "Fetching copywriting data from: " + url);

        NetworkRequest request = new NetworkRequest(url, "GET", null, "get_copywriting");
        asyncNetworkProxy.exec(request, new AsyncProxy.Callback<NetworkResponse>() {
            @Override
            public void onSuccess(NetworkResponse response) {
                // Unlike the config check, the download also requires the response code to be 200
                // in addition to isSuccess.
                if (response != null && response.isSuccess() && response.getCode() == 200) {
                    String data = response.getData();
                    // Empty or non-JSON data is rejected before the old texts are cleared, so
                    // those stay in use.
                    if (parseCopywritingData(data)) {
                        // Hash is updated and saved only after a successful parse, so a bad
                        // download is attempted again on the next check.
                        currentHash = newHash;
                        // The raw JSON string is stored, and loadCachedCopywriting parses it again
                        // on the next start.
                        saveCopywritingCache(newHash, data);

                        LogHelper.i(TAG, "Copywriting data updated successfully");

                        if (updateListener != null) {
                            // The listener gets a copy of allKeys, so changing it does not affect
                            // the manager.
                            updateListener.onCopywritingUpdated(new HashSet<>(allKeys));
                        }

                        if (callback != null) {
                            callback.onUpdateComplete(true, "Updated successfully");
                        }
                    } else {
                        LogHelper.w(TAG, "Failed to parse copywriting data");
                        if (callback != null) {
                            callback.onUpdateComplete(false, "Parse failed");
                        }
                    }
                } else {
                    String errorMsg = response != null ? response.getMessage() : "Network error";
                    LogHelper.w(TAG, "Fetch copywriting failed: " + errorMsg);
                    if (callback != null) {
                        callback.onUpdateComplete(false, errorMsg);
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                LogHelper.w(TAG, "Fetch copywriting failed: " + msg);
                if (callback != null) {
                    callback.onUpdateComplete(false, msg);
                }
            }
        });
    }
    /**
     * 解析文案数据JSON
     */
    private boolean parseCopywritingData(String jsonStr) {
        // Null or empty input returns false without touching the current texts.
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }

        try {
            // Parsing before the clear keeps the previous texts when the string is not a JSON
            // object.
            JSONObject json = new JSONObject(jsonStr);
            copywritingCache.clear();
            allKeys.clear();

            // Top-level keys are language codes and each value is an object of key to text;
            // non-object values are skipped. Example: {"EN-US":{"title":"Hi"},"v":1} stores one
            // language, en-us, with key title, and adds title to allKeys.
            Iterator<String> languages = json.keys();
            while (languages.hasNext()) {
                String lang = languages.next();
                JSONObject langData = json.optJSONObject(lang);
                if (langData != null) {
                    Map<String, String> texts = new HashMap<>();
                    Iterator<String> keys = langData.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Non-string values such as numbers are stored in their string form.
                        String value = langData.optString(key, "");
                        texts.put(key, value);
                        allKeys.add(key);
                    }
                    // Lowercased so it matches mapLanguageCode output; two language keys differing
                    // only in case overwrite each other, and the one iterated later wins.
                    copywritingCache.put(lang.toLowerCase(), texts);
                }
            }

            LogHelper.d(TAG, "Parsed copywriting: " + copywritingCache.size() + " languages, " + allKeys.size() + " keys");
            // Also true for {}, which leaves no languages.
            return true;
        } catch (Exception e) {
            LogHelper.e(TAG, "Parse copywriting data error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 加载预置文案（Base64编码的JSON）
     */
    private void loadPresetCopywriting() {
        if (context == null) {
            LogHelper.w(TAG, "Context is null, cannot load preset");
            return;
        }

        try {
            // The asset holds Base64 text rather than plain JSON; it is decoded to bytes and read
            // as UTF-8 before parsing.
            InputStream is = context.getAssets().open(PRESET_FILE_NAME);
            // readInputStream drops line breaks, which Base64.DEFAULT decoding tolerates.
            String encoded = readInputStream(is);
            if (parseCopywritingData(new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8"))) {
                LogHelper.i(TAG, "Preset copywriting loaded successfully");
            }
        } catch (IOException e) {
            // A missing asset is logged at debug level only and leaves whatever texts are already
            // in memory.
            LogHelper.d(TAG, "No preset file found or read error: " + e.getMessage());
        } catch (Exception e) {
            // Catches invalid Base64 among other decoding errors.
            LogHelper.w(TAG, "Failed to decode preset file: " + e.getMessage());
        }
    }

    /**
     * 加载缓存的文案
     */
    private boolean loadCachedCopywriting() {
        if (context == null) {
            return false;
        }

        try {
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Read before the data is checked, so the stored hash stays in effect even when the
            // cached data fails and the preset is used instead.
            currentHash = sp.getString(PREF_KEY_HASH, "");
            String cachedData = sp.getString(PREF_KEY_COPYWRITING_DATA, "");

            if (!TextUtils.isEmpty(cachedData) && parseCopywritingData(cachedData)) {
                LogHelper.i(TAG, "Cached copywriting loaded, hash: " + currentHash);
                return true;
            }
        } catch (Exception e) {
            LogHelper.w(TAG, "Load cached copywriting error: " + e.getMessage());
        }
        return false;
    }

    /**
     * 保存文案缓存
     */
    private void saveCopywritingCache(String hash, String data) {
        if (context == null) {
            return;
        }

        try {
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Hash and data go through one editor and one apply, so they are written together,
            // with the disk write done asynchronously.
            sp.edit()
                    .putString(PREF_KEY_HASH, hash)
                    .putString(PREF_KEY_COPYWRITING_DATA, data)
                    .apply();
            LogHelper.d(TAG, "Copywriting cache saved");
        } catch (Exception e) {
            LogHelper.w(TAG, "Save copywriting cache error: " + e.getMessage());
        }
    }

    /**
     * 根据key获取文案
     *
     * @param key 文案key
     * @return 对应语言的文案，不存在返回null
     */
    public String getCopywriting(String key) {
        // With no config, lookups use en-us; otherwise they use the config language at call time.
        return getCopywriting(key, config != null ? config.getLanguage() : "en-us");
    }

    /**
     * 根据key和语言获取文案
     *
     * @param key  文案key
     * @param lang 语言代码
     * @return 对应语言的文案，不存在返回null
     */
    public String getCopywriting(String key, String lang) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Example: en-us upper-cases to EN-US, which is not a mapping key, so it falls through as
        // en-us; zh_cn becomes ZH_CN and maps to zh-cn.
        String normalizedLang = mapLanguageCode(lang);
        Map<String, String> langTexts = copywritingCache.get(normalizedLang);
        // containsKey tells a missing key apart from a stored empty text, which is returned as an
        // empty string.
        if (langTexts != null && langTexts.containsKey(key)) {
            return langTexts.get(key);
        }

        // No fallback to another language is tried.
        LogHelper.d(TAG, "Copywriting not found for key: " + key + ", lang: " + normalizedLang);
        return null;
    }

    /**
     * 语言代码映射
     *
     * @param lang 原始语言代码（如 ZH_CN、AUTO）
     * @return 目标语言代码（如 zh-cn、en-us）
     */
    public String mapLanguageCode(String lang) {
        if (TextUtils.isEmpty(lang)) {
            // Null or empty falls back to en-us, the same as AUTO.
            return "en-us";
        }
        String upperLang = lang.toUpperCase();
        if (LANGUAGE_MAPPING.containsKey(upperLang)) {
            return LANGUAGE_MAPPING.get(upperLang);
        }
        // Unknown codes pass through lowercased, e.g. pt-BR gives pt-br.
        return lang.toLowerCase();
    }

    /**
     * 检查是否有某个key的文案
     *
     * @param key 文案key
     * @return true表示存在
     */
    public boolean hasCopywriting(String key) {
        // Checks keys from all languages, not just the current one.
        return allKeys.contains(key);
    }

    /**
     * 获取所有可用的文案keys
     *
     * @return 文案keys集合（副本）
     */
    public Set<String> getAllKeys() {
        return new HashSet<>(allKeys);
    }

    /**
     * 获取当前配置hash
     *
     * @return 当前hash
     */
    public String getCurrentHash() {
        return currentHash;
    }

    /**
     * 是否已初始化
     *
     * @return true表示已初始化
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 读取输入流为字符串
     */
    private String readInputStream(InputStream is) throws IOException {
        // Decodes as UTF-8 and joins lines without separators.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * URL编码
     */
    private String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding: spaces become + and non-ASCII characters become percent-encoded UTF-8
            // bytes.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // On an encoding error the raw value is used.
            return value;
        }
    }

    /**
     * 清除所有缓存和文案数据
     */
    public void clearCache() {
        // Does not reload the preset; lookups return null until another load or update.
        copywritingCache.clear();
        allKeys.clear();
        // With an empty hash, the next check downloads whenever the server reports a non-empty
        // hash.
        currentHash = "";

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Removes every entry in this preferences file, both the hash and the data.
            sp.edit().clear().apply();
        }

        LogHelper.i(TAG, "Cache cleared");
    }
}
