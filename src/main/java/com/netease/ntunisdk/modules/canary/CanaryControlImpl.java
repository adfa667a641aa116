/*
 * Keeps a process-wide singleton that decides, for each registered SDK feature, whether to run its
 * canary branch or its default branch. initialize loads params, the SharedPreferences cache and a
 * seed derived from udid, then POSTs the registry to an endpoint built from the resolved region.
 * Responses fill two server-config maps: the plain methods read one and the Sync methods read the
 * other. A decision weighs the server entry's overlay flag, the caller's product switch, and the
 * enabled or selection flags. Listeners hear fetch outcomes on the main thread, and snapshots of
 * applied config are queued as JSON for uploadLogProxy.
 */
package com.netease.ntunisdk.modules.canary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.canary.http.ApiRequest;
import com.netease.ntunisdk.modules.canary.http.ApiResponse;
import com.netease.ntunisdk.modules.canary.http.HttpCallback;
import com.netease.ntunisdk.modules.canary.http.HttpClient;
import com.netease.ntunisdk.modules.canary.http.HttpClientProvider;
import com.netease.ntunisdk.modules.canary.http.HttpMethod;
import com.netease.ntunisdk.modules.canary.http.Response;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;
import com.netease.ntunisdk.modules.canary.model.ServerFeatureConfig;
import com.netease.ntunisdk.modules.canary.utils.CanaryOverrideResolver;
import com.netease.ntunisdk.modules.canary.utils.FingerprintGenerator;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;
import com.netease.ntunisdk.modules.canary.utils.RegionResolver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * CanaryControl SDK implementation
 * 支持 SDK 注册、动态执行、配置管理、远程配置更新和 UNISDK 集成
 */
public class CanaryControlImpl implements ICanaryControl {
    
    /**
     * Tag passed to every LogHelper call in this class.
     */
    private static final String TAG = "CanaryControl";
    /**
     * Name of the private SharedPreferences file that checkAndLoadParams opens; it holds the last
     * successful response body.
     */
    private static final String PREF_NAME = "canary_control_config";
    /**
     * Key for the raw JSON body of the last successful response, written by cacheConfig and parsed
     * again by loadCachedConfig on cold start.
     */
    private static final String KEY_CACHED_CONFIG = "cached_config";

    /**
     * Key for the wall-clock milliseconds stored next to the cached body each time cacheConfig
     * runs.
     */
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";

    // 初始化参数
    private String gameId;
    private String clientKey;
    private String udid;
    /**
     * Set once during cold start. Repeat initialize calls ignore the context they pass, and
     * CanaryOverrideResolver and RegionResolver read from this one.
     */
    private Context androidContext;
    /**
     * Comes only from CanaryOverrideResolver. When true, buildConfigUrl appends debug=true, and
     * the flag also feeds the fingerprint and both kinds of log entry.
     */
    private boolean isDebug;
    private String appChannel;
    /**
     * Defaults to "Android" when the param is missing or empty; mergeParams can later replace it
     * with any non-empty value.
     */
    private String platform;
    private String packageName;
    /**
     * Sent as base_version in the request body; stays null when initialize gets no base_version.
     */
    private String baseVersion;  // 底座版本（可选）
    private SharedPreferences preferences;
    /**
     * Ends with "/sdk/", so buildConfigUrl appends the endpoint name directly. It is built only
     * during cold start.
     */
    private String baseUrl;  // 可配置的baseUrl
    /**
     * Value in 0..99 derived from udid by computeDeviceSeed, sent as the d_s query parameter and
     * mixed into the fingerprint. Stays 0 until cold start computes it.
     */
    private int deviceSeed;  // 设备种子，基于udid计算
    /**
     * Set by the first initialize that wins compareAndSet. It is reset to false if that cold start
     * throws, so a later call retries the cold start in full.
     */
    private final AtomicBoolean coldStartDone = new AtomicBoolean(false);  // 冷启动标记
    /**
     * Config requests are started only after this lock is released.
     */
    private final Object initLock = new Object();    // 初始化同步锁（覆盖冷启动 + 后续参数更新）

    // 服务端环境名，由 CanaryOverrideResolver 解析
    private String envName = "";
    
    // SDK 注册表
    private final Map<String, SDKInfo> sdkRegistry = new ConcurrentHashMap<>();
    
    // 服务端配置（来自 HTTP 请求），多线程安全
    // serverConfig(异步消费端) / serverConfigSync(同步消费端)
    private final Map<String, Map<String, ServerFeatureConfig>> serverConfig = new ConcurrentHashMap<>();
    /**
     * Written by every successful full fetch, every targeted fetch and the cold-start cache load;
     * read by the Sync methods. The plain map, serverConfig, is written only by the cache load and
     * by targeted fetches, so a full fetch leaves it unchanged.
     */
    private final Map<String, Map<String, ServerFeatureConfig>> serverConfigSync = new ConcurrentHashMap<>();
    
    
    /**
     * Null until regenerateFingerprint first runs; it is rebuilt before every config request, so
     * it tracks the current registry and params.
     */
    private String fingerprint;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread the
     * HTTP callback arrives on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Copy-on-write set: the notify runnables iterate over a snapshot, so a listener may add or
     * remove listeners while it is being called. A listener added twice is stored once.
     */
    private final Set<ConfigUpdateListener> configUpdateListeners = new CopyOnWriteArraySet<>();
    
    /**
     * Guards each clear-and-rebuild or patch of the two config maps, together with the remote log
     * snapshot taken from them right after.
     */
    private final Object configLock = new Object();  // 配置修改所需锁
    
    /**
     * Holds a single canary_local entry built from the cached config at cold start. It is volatile
     * so the upload thread sees the latest write, and uploadLogProxy sets it back to null.
     */
    private volatile JSONObject localLogData;
    
    /**
     * Unbounded queue of canary_remote entries, one per applied server response; uploadLogProxy
     * drains it.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<JSONObject> remoteLogQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();
    
    
    // 单例实现
    private static volatile CanaryControlImpl instance;
    
    /**
     * Private, so the only instance comes from getInstance.
     */
    private CanaryControlImpl() {
    }
    
    /**
     * Double-checked locking: the volatile field lets later callers skip the lock, and the second
     * null check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    protected static CanaryControlImpl getInstance() {
        if (instance == null) {
            synchronized (CanaryControlImpl.class) {
                if (instance == null) {
                    instance = new CanaryControlImpl();
                }
            }
        }
        return instance;
    }
    
    // ==================== Initialization ====================
    
    @Override
    public void initialize(Context context, Map<String, String> params) {
        // 冷启动仅执行一次；之后的调用只合并参数，有变化时在锁外刷新配置
        boolean isColdStart;
        // The first call runs cold start; any later call only merges params. The same lock covers
        // both, so a merge never runs while cold start is still filling fields.
        synchronized (initLock) {
            // Assigns and tests in one step: compareAndSet succeeds for exactly one caller until
            // the flag is reset. checkAndLoadParams must run first because it opens the
            // preferences that loadCachedConfig reads.
            if (isColdStart = coldStartDone.compareAndSet(false, true)) {
                try {
                    checkAndLoadParams(context, params);
                    loadCachedConfig();
                    deviceSeed = computeDeviceSeed();
                } catch (Throwable initFailure) {
                    // Resetting the flag lets the next initialize run the full cold start again
                    // instead of merging params into a half-filled instance; the original error is
                    // rethrown unchanged.
                    coldStartDone.set(false);
                    throw initFailure;
                }
            }
        }
        // The network refresh and the log lines run after the lock is released, so starting a slow
        // request does not block other initialize or updateParams callers.
        if (isColdStart) {
            updateCanaryConfigAsync();
            LogHelper.i(TAG, "CanaryControl initialized with gameId: " + gameId + ", platform: " + platform + 
                ", packageName: " + packageName + ", baseUrl: " + baseUrl + ", deviceSeed: " + deviceSeed + ", envName: " + envName + ", isDebug: " + isDebug);
        } else {
            // On a repeat call the passed context is ignored and only non-empty, changed params
            // are applied. Example: calling again with the same gameId, udid and appChannel makes
            // mergeParams return false, and no request is sent.
            boolean isChanged;
            synchronized (initLock) {
                isChanged = mergeParams(params);
            }
            if (isChanged) {
                updateCanaryConfigAsync();
                LogHelper.i(TAG, "CanaryControl re-initialize() reconciled param changes, gameId: " + gameId
                        + ", udid: " + udid + ", appChannel: " + appChannel + ", deviceSeed: " + deviceSeed);
            } else {
                LogHelper.d(TAG, "CanaryControl re-initialize() called with no param changes, skip refresh");
            }
        }
    }
    
    
    /**
     * 检查和加载参数 (从initialize调用)
     */
    private void checkAndLoadParams(Context context, Map<String, String> params) {
        // 参数检空
        if (params == null) {
            // Required keys are checked only here. Later merges never clear a field, so these stay
            // non-empty after a successful cold start.
            throw new IllegalArgumentException("Initialize params cannot be null");
        }
        
        // 提取参数
        gameId = params.get("gameId");
        clientKey = params.get("clientKey");
        udid = params.get("udid");
        appChannel = params.get("appChannel");
        
        // 必填参数检空
        if (TextUtils.isEmpty(gameId)) {
            throw new IllegalArgumentException("gameId is required");
        }
        if (TextUtils.isEmpty(udid)) {
            throw new IllegalArgumentException("udid is required");
        }
        if (TextUtils.isEmpty(appChannel)) {
            throw new IllegalArgumentException("appChannel is required");
        }

        // params["debug"] 由 CanaryOverrideResolver 派生；传入时忽略并告警
        if (params.containsKey("debug")) {
            // isDebug comes from CanaryOverrideResolver whatever this value is; the key is only
            // reported with a warning.
            LogHelper.w(TAG, "'debug' param is ignored; configure via UNISDK_CANARY_CONTROL override file");
        }

        // 可选参数
        baseVersion = params.get("base_version");
        
        // Context 处理 (存储 ApplicationContext 防止内存泄漏)
        this.androidContext = context.getApplicationContext();
        // The preferences must be set before loadCachedConfig and cacheConfig run, because both
        // use them directly.
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // 从覆盖配置解析 envName 与 isDebug
        final CanaryOverrideResolver.Result overrideResult = CanaryOverrideResolver.resolve(this.androidContext);
        // envName may be empty; buildConfigUrl adds env only when it is not.
        this.envName = overrideResult.envName;
        this.isDebug = overrideResult.isDebug;

        // baseUrl 由 RegionResolver 解析出的域名拼接
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://").append(RegionResolver.resolve(this.androidContext));
        urlBuilder.append("/").append(this.gameId).append("/sdk/");
        this.baseUrl = urlBuilder.toString();

        // platform 默认 Android（业务侧可传入覆盖）
        this.platform = params.get("platform");
        if (this.platform == null || this.platform.isEmpty()) {
            this.platform = "Android";
        }

        // packageName 业务侧传入优先；缺省回落到 getPackageName()
        this.packageName = params.get("packageName");
        if (this.packageName == null || this.packageName.isEmpty()) {
            this.packageName = this.androidContext.getPackageName();
        }
    }
    
    // ==================== SDK Registration ====================
    
    @Override
    public void registerSDK(SDKInfo sdkInfo) {
        // A null info or a null name is ignored, and a second registration under the same name
        // replaces the first. The registry is read when each request is built, so SDKs added after
        // initialize are sent with the next fetch.
        if (sdkInfo != null && sdkInfo.getSdkName() != null) {
            sdkRegistry.put(sdkInfo.getSdkName(), sdkInfo);
            LogHelper.i(TAG, "SDK registered: " + sdkInfo.getSdkName() + " v" + sdkInfo.getVersion());
        }
    }
    
    // ==================== Public API ====================
    
    
    @Override
    public Object executeFeature(String sdkName, String featureKey, FeatureContext context) {
        // Returns null for an unknown SDK, for an unknown feature key, or for any exception inside
        // the try. A branch that itself returns null therefore looks the same to the caller.
        SDKInfo sdkInfo = sdkRegistry.get(sdkName);
        if (sdkInfo == null) {
            LogHelper.w(TAG, "SDK not found: " + sdkName);
            return null;
        }
        
        try {
            Feature feature = findFeature(sdkInfo, featureKey);
            if (feature == null) {
                LogHelper.w(TAG, "Feature not found: " + sdkName + ":" + featureKey);
                return null;
            }
            
            // Decides against serverConfig, which holds the cold-start cache plus targeted
            // updates, not the results of full fetches.
            boolean useCanary = isFeatureEnabled(sdkName, featureKey, context);
            if (useCanary) {
                LogHelper.d(TAG, "Executing canary branch for " + sdkName + ":" + featureKey);
                // Only the chosen branch runs; any exception it throws is caught below and turned
                // into null.
                return feature.getCanaryBranch().execute(context);
            } else {
                LogHelper.d(TAG, "Executing default branch for " + sdkName + ":" + featureKey);
                return feature.getDefaultBranch().execute(context);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error executing feature " + sdkName + ":" + featureKey, e);
            return null;
        }
    }
    
    /**
     * Same flow as executeFeature, except that the decision reads serverConfigSync, which every
     * successful full fetch replaces.
     */
    @Override
    public Object executeFeatureSync(String sdkName, String featureKey, FeatureContext context) {
        SDKInfo sdkInfo = sdkRegistry.get(sdkName);
        if (sdkInfo == null) {
            LogHelper.w(TAG, "SDK not found: " + sdkName);
            return null;
        }
        
        try {
            Feature feature = findFeature(sdkInfo, featureKey);
            if (feature == null) {
                LogHelper.w(TAG, "Feature not found: " + sdkName + ":" + featureKey);
                return null;
            }
            
            boolean useCanary = isFeatureEnabledSync(sdkName, featureKey, context);
            if (useCanary) {
                LogHelper.d(TAG, "Executing sync canary branch for " + sdkName + ":" + featureKey);
                return feature.getCanaryBranch().execute(context);
            } else {
                LogHelper.d(TAG, "Executing sync default branch for " + sdkName + ":" + featureKey);
                return feature.getDefaultBranch().execute(context);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error executing sync feature " + sdkName + ":" + featureKey, e);
            return null;
        }
    }
    
    /**
     * Reads serverConfig; the Sync variant below differs only in the map it passes.
     */
    @Override
    public boolean isFeatureEnabled(String sdkName, String featureKey, FeatureContext context) {
        return isFeatureEnabledInternal(sdkName, featureKey, context, serverConfig);
    }

    @Override
    public boolean isFeatureEnabledSync(String sdkName, String featureKey, FeatureContext context) {
        return isFeatureEnabledInternal(sdkName, featureKey, context, serverConfigSync);
    }
    
    /**
     * 根据优先级判断功能是否启用（内部实现，支持选择异步或同步配置）
     * 优先级：服务端配置覆盖(overlay) > 产品开关 > 服务端配置 > 默认分支兜底
     *
     * @param sdkName SDK名称
     * @param featureKey 功能键名
     * @param context 功能上下文
     * @param configMap 配置Map（serverConfig用于异步，serverConfigSync用于同步）
     * @return true表示使用金丝雀分支，false表示使用默认分支
     */
    private boolean isFeatureEnabledInternal(String sdkName, String featureKey, FeatureContext context, 
                                            Map<String, Map<String, ServerFeatureConfig>> configMap) {
        // 获取产品开关状态
        String productSwitchEnabled = context.getProductSwitchEnabled();

        // 获取SDK配置
        Map<String, ServerFeatureConfig> sdkConfig = configMap.get(sdkName);
        // Worked cases: with overlay set and an enabled field present, the enabled field decides.
        // With overlay clear and switch "1", the result is true even if the server says false. A
        // switch of "true" or "0" gives false, because only the exact string "1" counts. With no
        // entry and a null switch, the result is false.
        boolean hasSdkConfig = (sdkConfig != null);

        // 获取功能配置
        ServerFeatureConfig featureConfig = hasSdkConfig ? sdkConfig.get(featureKey) : null;
        boolean hasFeatureConfig = (featureConfig != null);
        
        // 优先级判断逻辑
        if (hasSdkConfig && hasFeatureConfig) {
            // 有服务端配置
            if (featureConfig.shouldOverrideProductSwitch()) {
                // overlay==1：服务端配置完全覆盖产品开关
                boolean enabled = featureConfig.hasEnabled()
                        ? featureConfig.isEnabled()
                        : featureConfig.isSelectedForGrayRelease();
                // On this path the product switch is never consulted, so the caller cannot turn
                // the feature on or off.
                LogHelper.d(TAG, "Server config overrides product switch for " + sdkName + ":" + featureKey + " -> " + enabled);
                return enabled;
            } else if (productSwitchEnabled != null) {
                // overlay==0 且产品开关已配置：产品开关优先于服务端配置
                boolean productEnabled = "1".equals(productSwitchEnabled);
                LogHelper.d(TAG, "Product switch enabled, server config for " + sdkName + ":" + featureKey + " -> " + productEnabled);
                return productEnabled;
            } else {
                // overlay==0 且无产品开关：使用服务端配置
                // 取下发的 enabled 字段判定，缺省回落 selected。
                boolean enabled = featureConfig.hasEnabled()
                        ? featureConfig.isEnabled()
                        : featureConfig.isSelectedForGrayRelease();
                LogHelper.d(TAG, "No product switch set, using server config for " + sdkName + ":" + featureKey + " -> " + enabled);
                return enabled;
            }
        } else {
            // 无服务端配置
            if (productSwitchEnabled != null) {
                // 有产品开关：使用产品开关
                boolean productEnabled = "1".equals(productSwitchEnabled);
                // A missing SDK entry and a missing feature entry both take this same path.
                LogHelper.d(TAG, "No server config found for " + sdkName + ":" + featureKey + ", using product switch -> " + productEnabled);
                return productEnabled;
            } else {
                // 无产品开关：使用默认分支
                LogHelper.d(TAG, "No server config and no product switch for " + sdkName + ":" + featureKey + ", using default branch");
                // False makes executeFeature and executeFeatureSync run the default branch.
                return false;
            }
        }
    }
    
    @Override
    public String getFeatureExtra(String sdkName, String featureKey) {
        // Null when serverConfig has no entry for this SDK and feature; otherwise the stored
        // entry's extra string.
        ServerFeatureConfig config = getServerFeatureConfig(sdkName, featureKey, serverConfig);
        return config != null ? config.getExtra() : null;
    }
    
    @Override
    public String getFeatureExtraSync(String sdkName, String featureKey) {
        ServerFeatureConfig config = getServerFeatureConfig(sdkName, featureKey, serverConfigSync);
        return config != null ? config.getExtra() : null;
    }
    
    /**
     * Starts a full fetch. The response is applied only inside the HttpCallback, and only to
     * serverConfigSync.
     */
    @Override
    public void updateCanaryConfigAsync() {
        // 异步更新配置，不阻塞调用线程
        fetchCanaryConfigFromServer();
    }
    
    /**
     * Sends the same full request, but applies only the named SDK and feature, to both config
     * maps.
     */
    @Override
    public void updateCanaryConfigAsync(String sdkName, String featureKey) {
        // 异步更新特定SDK和Feature的配置，完成后立即更新内存
        fetchCanaryConfigFromServerAndUpdate(sdkName, featureKey);
    }
    
    @Override
    public void updateParams(Map<String, String> params) {
        // Unlike a repeat initialize, this merges under initLock but never starts a config
        // request, even when fields changed; the next fetch uses the new values.
        if (params == null) {
            throw new IllegalArgumentException("Reinitialize params cannot be null");
        }
        
        synchronized (initLock) {
            mergeParams(params);
        }
        
        LogHelper.i(TAG, "Params updated: gameId=" + gameId + ", udid=" + udid + ", appChannel=" + appChannel);
    }
    
    /**
     * 合并新参数，非空且与当前值不同的字段才替换，返回是否有字段发生变化。
     * 调用方需持有 initLock。
     */
    private boolean mergeParams(Map<String, String> params) {
        // Example: params {udid: "", appChannel: "cn"} with a current appChannel of "ap" ignores
        // the empty udid, sets appChannel to "cn" and returns true. A field can be replaced but
        // never cleared.
        if (params == null) {
            return false;
        }
        boolean isChanged = false;
        String newGameId = params.get("gameId");
        if (!TextUtils.isEmpty(newGameId) && !TextUtils.equals(newGameId, this.gameId)) {
            this.gameId = newGameId;
            isChanged = true;
        }
        String newClientKey = params.get("clientKey");
        if (!TextUtils.isEmpty(newClientKey) && !TextUtils.equals(newClientKey, this.clientKey)) {
            this.clientKey = newClientKey;
            isChanged = true;
        }
        // udid 变 → deviceSeed 必须重算
        String newUdid = params.get("udid");
        // computeDeviceSeed reads the field, so it must run after udid is assigned.
        if (!TextUtils.isEmpty(newUdid) && !TextUtils.equals(newUdid, this.udid)) {
            this.udid = newUdid;
            this.deviceSeed = computeDeviceSeed();
            isChanged = true;
        }
        String newAppChannel = params.get("appChannel");
        if (!TextUtils.isEmpty(newAppChannel) && !TextUtils.equals(newAppChannel, this.appChannel)) {
            this.appChannel = newAppChannel;
            isChanged = true;
        }
        String newPlatform = params.get("platform");
        if (!TextUtils.isEmpty(newPlatform) && !TextUtils.equals(newPlatform, this.platform)) {
            this.platform = newPlatform;
            isChanged = true;
        }
        String newPackageName = params.get("packageName");
        if (!TextUtils.isEmpty(newPackageName) && !TextUtils.equals(newPackageName, this.packageName)) {
            this.packageName = newPackageName;
            isChanged = true;
        }
        String newBaseVersion = params.get("base_version");
        if (!TextUtils.isEmpty(newBaseVersion) && !TextUtils.equals(newBaseVersion, this.baseVersion)) {
            this.baseVersion = newBaseVersion;
            isChanged = true;
        }
        // True if at least one field changed; a repeat initialize uses it to decide whether to
        // refetch.
        return isChanged;
    }
    
    @Override
    public void addConfigUpdateListener(ConfigUpdateListener listener) {
        // Null is ignored, and adding the same listener twice keeps one copy.
        if (listener != null) {
            configUpdateListeners.add(listener);
            LogHelper.d(TAG, "Config update listener added, total listeners: " + configUpdateListeners.size());
        }
    }
    
    @Override
    public void removeConfigUpdateListener(ConfigUpdateListener listener) {
        if (listener != null) {
            configUpdateListeners.remove(listener);
            LogHelper.d(TAG, "Config update listener removed, total listeners: " + configUpdateListeners.size());
        }
    }
    
    @Override
    public void removeAllConfigUpdateListeners() {
        configUpdateListeners.clear();
        LogHelper.d(TAG, "All config update listeners removed");
    }
    
    /**
     * 获取 HttpClient (高级功能)
     * @return HttpClient 对象
     */
    @Override
    public HttpClient getHttpClient() {
        // Returns whatever HttpClientProvider currently supplies, including a client set through
        // setHttpClient.
        return HttpClientProvider.getHttpClient();
    }
    
    /**
     * 设置自定义 HttpClient (高级功能)
     * 宿主 App 可以通过此方法注入自己的 HTTP 客户端实现
     * @param httpClient 自定义的 HttpClient 实现
     */
    @Override
    public void setHttpClient(HttpClient httpClient) {
        // Both fetch methods ask HttpClientProvider for the client on every request, so the new
        // client is used from the next fetch on.
        HttpClientProvider.setCustomHttpClient(httpClient);
        LogHelper.i(TAG, "Custom HttpClient set: " + httpClient.getClass().getSimpleName());
    }
    
    /**
     * 上传本地和远程日志数据
     * @param uploadProxy 上传代理，用于外部上传日志的实现接口
     */
    @Override
    public void uploadLogProxy(Proxy<Void, String> uploadProxy) {
        // Nothing is drained when the proxy is null, so pending entries stay for a later call.
        if (uploadProxy == null) {
            LogHelper.w(TAG, "Upload proxy is null, cannot upload logs");
            return;
        }
        
        try {
            LogHelper.d(TAG, "Starting log upload process...");
            
            List<JSONObject> logData = new ArrayList<>();
            
            // The canary_local entry goes first, then the queued canary_remote entries in the
            // order they were added.
            if (localLogData != null) {
                logData.add(localLogData);
            }
            
            // poll removes each entry as it is collected, so entries a concurrent fetch queues
            // after this loop wait for the next call.
            while (!remoteLogQueue.isEmpty()) {
                JSONObject log = remoteLogQueue.poll();
                if (log != null) {
                    logData.add(log);
                }
            }
            
            if (logData.isEmpty()) {
                LogHelper.d(TAG, "No pending logs to upload");
                return;
            }
            
            LogHelper.i(TAG, "Uploading " + logData.size() + " log entries");
            
            // Each entry is passed once as its JSON string; an exception is logged and the loop
            // continues with the next entry.
            for (JSONObject log : logData) {
                try {
                    String step = log.optString("step", "unknown");
                    String logString = log.toString();
                    
                    LogHelper.d(TAG, "Uploading log data: " + step + " -> " + logString);
                    uploadProxy.exec(logString);
                    LogHelper.d(TAG, "Successfully uploaded " + step + " log data");
                } catch (Exception e) {
                    LogHelper.e(TAG, "Failed to upload log data", e);
                }
            }
            
            // Cleared after the loop whatever each entry's outcome; only collectLocalLogData,
            // during a cold-start cache load, sets it again.
            localLogData = null;
            LogHelper.i(TAG, "Log upload process completed");
        } catch (Exception e) {
            LogHelper.e(TAG, "Error during log upload process", e);
        }
    }
    
    /**
     * 获取当前baseUrl (基于 RegionResolver 解析而来)
     * @return baseUrl 字符串
     */
    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
    
    /**
     * 获取当前指纹值
     * @return 指纹字符串
     */
    @Override
    public String getFingerprint() {
        // Generated lazily when nothing has built it yet. buildConfigUrl also rebuilds it before
        // each request, so the value reflects the last request or this call.
        if (fingerprint == null) {
            // 如果指纹为空，尝试重新生成
            regenerateFingerprint();
        }
        return fingerprint;
    }
    
    /**
     * 获取当前设备种子值
     * @return 设备种子值 (0-99)
     */
    @Override
    public int getDeviceSeed() {
        // Stays 0 until the first cold start computes it.
        return deviceSeed;
    }
    
    // ========== Core Implementation ==========
    
    /**
     * 从服务端获取金丝雀配置
     * 成功后立即更新同步消费端配置并缓存到本地
     */
    private void fetchCanaryConfigFromServer() {
        // Builds the body from the registry and the URL (which refreshes the fingerprint), then
        // POSTs. The callback parses the reply, replaces serverConfigSync, caches the raw body and
        // notifies listeners. The request-building, error-response, missing-response and exception
        // paths each notify listeners of the failure.
        try {
            LogHelper.d(TAG, "Fetching canary config from server...");
            
            // 构建请求数据
            ApiRequest request = buildApiRequest();
            if (request == null) {
                LogHelper.w(TAG, "Failed to build API request");
                notifyConfigUpdateFailed("Failed to build API request");
                return;
            }
            
            // 构建请求 URL
            String url = buildConfigUrl();

            // Left empty, so no extra headers are sent.
            Map<String, String> headers = new HashMap<>();

            // POST 请求
            String bodyData = request.toJsonString();
            HttpClientProvider.getHttpClient().requestWithBody(HttpMethod.POST, url, headers, bodyData, new HttpCallback() {
                @Override
                public void onFinish(Response response) {
                    LogHelper.i(TAG, "Response received: " + response);

                    // A null response or a null body counts as a network error and leaves both
                    // config maps as they were.
                    if (response != null && response.getBody() != null) {
                        // 解析服务端响应
                        ApiResponse apiResponse = ApiResponse.fromJsonString(response.getBody());

                        // 判断服务端响应是否成功
                        if (apiResponse.isSuccess()) {
                            // 服务端返回成功,更新本地同步配置
                            updateServerConfigSyncOnly(apiResponse);
                            // The body is cached only on success, so the next cold start parses
                            // the same accepted response into both maps.
                            cacheConfig(response.getBody());
                            // 通知配置更新
                            notifyConfigUpdated();
                            LogHelper.i(TAG, "Canary config cached successfully, serverConfigSync updated immediately");
                        } else {
                            // 服务端返回错误
                            String errorMsg = "Server returned error: code=" + apiResponse.getCode() 
                                + " subcode=" + apiResponse.getSubcode() + " status=" + apiResponse.getStatus();
                            LogHelper.w(TAG, errorMsg);
                            // 通知监听器配置更新失败
                            notifyConfigUpdateFailed(errorMsg);
                        }
                    } else {
                        LogHelper.w(TAG, "Failed to get response from server");
                        LogHelper.e(TAG, "Response is null - possible network timeout or connection failure");
                        // 网络错误或超时,通知配置更新失败;serverConfig 保留上次成功状态
                        notifyConfigUpdateFailed("Network error");
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while building or sending the request; the exception message
            // becomes the listener's reason text.
            LogHelper.e(TAG, "Error fetching canary config", e);
            // 异常情况,通知配置更新失败
            notifyConfigUpdateFailed("Exception: " + e.getMessage());
        }
    }
    
    /**
     * 构建配置请求 URL
     * Query 固定字段：fingerprint / d_s / platform / app_channel / packagename
     * 可选字段：env（非空时）、debug（isDebug 时）
     */
    private String buildConfigUrl() {
        // 确保指纹是最新的
        regenerateFingerprint();

        // Example result: baseUrl +
        // get_sdk_config_info?fingerprint=F&d_s=5&platform=Android&app_channel=cn&packagename=com.example.game,
        // followed by &env=E when envName is non-empty and &debug=true when isDebug is set.
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("get_sdk_config_info?");
        // 固定 5 字段：fingerprint / d_s / platform / app_channel / packagename
        url.append("fingerprint=").append(encode(fingerprint));
        // Numeric, so it is appended without encoding.
        url.append("&d_s=").append(deviceSeed);
        url.append("&platform=").append(encode(platform));
        url.append("&app_channel=").append(encode(appChannel));
        url.append("&packagename=").append(encode(packageName));
        // 可选 env：仅当非空才追加
        if (!TextUtils.isEmpty(envName)) {
            url.append("&env=").append(encode(envName));
        }
        // debug:仅 isDebug=true 时追加
        if (isDebug) {
            url.append("&debug=true");
        }

        return url.toString();
    }

    /** URL query 参数编码，编码失败回落原值 */
    private static String encode(String value) {
        // Uses form encoding, so a space becomes "+": "my app" is sent as my+app.
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }
    
    
    /**
     * 构建API请求数据
     */
    private ApiRequest buildApiRequest() {
        // Takes a snapshot of the registry at call time: each SDK contributes its version and the
        // keys of all its features, keyed by SDK name.
        try {
            // 创建并填充请求对象
            ApiRequest request = new ApiRequest();
            request.setUdid(udid);
            request.setPlatform(platform);  
            request.setApp_channel(appChannel);
            request.setPackageName(packageName);
            request.setBase_version(baseVersion);
            
            // 构建sdk_set
            Map<String, ApiRequest.SdkConfig> sdkSet = new HashMap<>();
            for (Map.Entry<String, SDKInfo> entry : sdkRegistry.entrySet()) {
                SDKInfo sdkInfo = entry.getValue();
                
                // 收集该SDK的所有feature keys
                List<String> features = new ArrayList<>();
                for (Feature feature : sdkInfo.getFeatures()) {
                    features.add(feature.getFeatureKey());
                }
                
                // Example: an SDK at version "1.2" with features a and b becomes a config holding
                // 1.2 and [a, b], stored under the SDK's name.
                ApiRequest.SdkConfig sdkConfig = new ApiRequest.SdkConfig(sdkInfo.getVersion(), features);
                sdkSet.put(entry.getKey(), sdkConfig);
            }
            request.setSdk_set(sdkSet);
            
            return request;
        } catch (Exception e) {
            LogHelper.e(TAG, "Error building API request", e);
            // A null return makes both fetch methods report "Failed to build API request" instead
            // of sending anything.
            return null;
        }
    }
    
    /**
     * 根据API响应更新本地配置（同时更新异步与同步消费端）
     */
    private void updateLocalConfig(ApiResponse apiResponse) {
        // A response with a null result set changes nothing. Otherwise both maps are cleared and
        // rebuilt, so SDKs absent from the response lose their entries.
        if (apiResponse.getResult_set() == null) {
            return;
        }
        
        synchronized (configLock) {
            serverConfig.clear();
            serverConfigSync.clear();

            for (Map.Entry<String, Map<String, ApiResponse.FunctionConfig>> sdkEntry : apiResponse.getResult_set().entrySet()) {
                String sdkName = sdkEntry.getKey();
                Map<String, ServerFeatureConfig> features = new HashMap<>();
                Map<String, ServerFeatureConfig> featuresSync = new HashMap<>();

                for (Map.Entry<String, ApiResponse.FunctionConfig> featureEntry : sdkEntry.getValue().entrySet()) {
                    String featureKey = featureEntry.getKey();
                    ApiResponse.FunctionConfig featureConfig = featureEntry.getValue();

                    // This local name shadows the field only inside the inner loop; the puts after
                    // the loop refer to the field maps. Each entry object is shared by both maps,
                    // while the per-SDK maps are separate.
                    ServerFeatureConfig serverConfig = new ServerFeatureConfig(
                            featureConfig.getExtra(),
                            featureConfig.shouldOverrideProductSwitch(),
                            featureConfig.isSelectedForGrayRelease(),
                            featureConfig.getEnabled()
                    );

                    features.put(featureKey, serverConfig);
                    featuresSync.put(featureKey, serverConfig);
                }

                serverConfig.put(sdkName, features);
                serverConfigSync.put(sdkName, featuresSync);
            }
        }

        LogHelper.d(TAG, "Local config updated with " + serverConfig.size() + " SDKs (both serverConfig and serverConfigSync)");
    }
    
    /**
     * 仅更新同步消费端缓存
     */
    private void updateServerConfigSyncOnly(ApiResponse apiResponse) {
        // serverConfig is untouched, so decisions from the plain methods keep using the cold-start
        // and targeted entries.
        if (apiResponse.getResult_set() == null) {
            return;
        }
        
        synchronized (configLock) {
            // Cleared rather than merged, so any SDK missing from this response disappears from
            // the sync view.
            serverConfigSync.clear();
            
            for (Map.Entry<String, Map<String, ApiResponse.FunctionConfig>> sdkEntry : apiResponse.getResult_set().entrySet()) {
                String sdkName = sdkEntry.getKey();
                Map<String, ServerFeatureConfig> features = new HashMap<>();
                for (Map.Entry<String, ApiResponse.FunctionConfig> featureEntry : sdkEntry.getValue().entrySet()) {
                    String featureKey = featureEntry.getKey();
                    ApiResponse.FunctionConfig featureConfig = featureEntry.getValue();
                    
                    ServerFeatureConfig serverConfig = new ServerFeatureConfig(
                        featureConfig.getExtra(),
                        featureConfig.shouldOverrideProductSwitch(),
                        featureConfig.isSelectedForGrayRelease(),
                        featureConfig.getEnabled()
                    );
                    
                    features.put(featureKey, serverConfig);
                }
                serverConfigSync.put(sdkName, features);
            }
            
            // Taken inside configLock, so the queued snapshot matches exactly what was just
            // written.
            collectRemoteLogData(serverConfigSync);
        }
        
        LogHelper.d(TAG, "ServerConfigSync updated with " + serverConfigSync.size() + " SDKs");
    }
    
    /**
     * 缓存配置到本地
     */
    private void cacheConfig(String configJson) {
        // apply writes to disk in the background; any exception is logged, and the in-memory maps
        // keep their new values.
        try {
            preferences.edit()
                    .putString(KEY_CACHED_CONFIG, configJson)
                    .putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis())
                    .apply();
            LogHelper.d(TAG, "Config cached locally");
        } catch (Exception e) {
            LogHelper.e(TAG, "Error caching config", e);
        }
    }
    
    /**
     * 冷启动时加载本地缓存配置作为兜底
     */
    private void loadCachedConfig() {
        try {
            // A null default means nothing was ever cached; the maps then stay empty until a fetch
            // succeeds.
            String cachedConfig = preferences.getString(KEY_CACHED_CONFIG, null);
            if (cachedConfig != null) {
                ApiResponse apiResponse = ApiResponse.fromJsonString(cachedConfig);
                // An unsuccessful cached response is ignored, so decisions fall back to the
                // product switch or to the default branch.
                if (apiResponse.isSuccess()) {
                    // Fills both maps before collectLocalLogData reads serverConfig, so the
                    // canary_local entry describes the cache just loaded.
                    updateLocalConfig(apiResponse);
                    collectLocalLogData();
                    LogHelper.i(TAG, "Loaded cached config as fallback");
                } else {
                    LogHelper.w(TAG, "Cached config is invalid");
                }
            } else {
                LogHelper.d(TAG, "No cached config found");
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error loading cached config", e);
        }
    }
    
    /**
     * 获取特定SDK的特定Feature的服务端配置（内部方法）
     * 
     * @param sdkName SDK名称
     * @param featureKey 功能键名
     * @param configMap 配置Map（serverConfig用于异步，serverConfigSync用于同步）
     * @return ServerFeatureConfig对象，如果不存在返回null
     */
    private ServerFeatureConfig getServerFeatureConfig(String sdkName, String featureKey, 
                                                      Map<String, Map<String, ServerFeatureConfig>> configMap) {
        Map<String, ServerFeatureConfig> memberConfig = configMap.get(sdkName);
        return memberConfig != null ? memberConfig.get(featureKey) : null;
    }
    
    /**
     * 查找功能
     */
    private Feature findFeature(SDKInfo sdkInfo, String featureKey) {
        // Linear scan; when one SDK has duplicate keys, the first match wins.
        for (Feature feature : sdkInfo.getFeatures()) {
            if (featureKey.equals(feature.getFeatureKey())) {
                return feature;
            }
        }
        return null;
    }
    
    
    /**
     * 通知配置更新完成
     * 在主线程中回调
     */
    private void notifyConfigUpdated() {
        // With no listeners nothing is posted. Listeners added before the runnable runs are still
        // called, since it iterates the set at run time.
        if (configUpdateListeners.isEmpty()) {
            return;
        }
        
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each listener's exception is logged, so the remaining listeners still run.
                for (ConfigUpdateListener listener : configUpdateListeners) {
                    try {
                        listener.onConfigUpdated();
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error notifying config update listener", e);
                    }
                }
            }
        });
    }
    
    /**
     * 通知配置更新失败
     * 在主线程中回调
     */
    private void notifyConfigUpdateFailed(final String reason) {
        // Same posting rules as notifyConfigUpdated; reason is final so the runnable can capture
        // it.
        if (configUpdateListeners.isEmpty()) {
            return;
        }
        
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConfigUpdateListener listener : configUpdateListeners) {
                    try {
                        listener.onConfigUpdateFailed(reason);
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error notifying config update failure listener", e);
                    }
                }
            }
        });
    }
    
    /**
     * 从服务端获取配置,并立即更新特定SDK和Feature在内存中的配置
     */
    private void fetchCanaryConfigFromServerAndUpdate(final String targetSdkName, final String targetFeatureKey) {
        // Sends the full-registry request, so the server can return every SDK, but only the target
        // entry is applied. The whole body is still cached, so the next cold start applies all of
        // it.
        try {
            LogHelper.d(TAG, "Fetching canary config for " + targetSdkName + ":" + targetFeatureKey + " and updating immediately...");
            
            ApiRequest request = buildApiRequest();
            if (request == null) {
                LogHelper.w(TAG, "Failed to build API request");
                notifyConfigUpdateFailed("Failed to build API request");
                return;
            }
            
            // 构建请求 URL
            String url = buildConfigUrl();
            
            Map<String, String> headers = new HashMap<>();
            // POST 请求
            String bodyData = request.toJsonString();
            HttpClientProvider.getHttpClient().requestWithBody(HttpMethod.POST, url, headers, bodyData, new HttpCallback() {
                @Override
                public void onFinish(Response response) {
                    LogHelper.i(TAG, "Response received for " + targetSdkName + ":" + targetFeatureKey + " -> " + response);
                    
                    // Only a null response is treated as a network error here; the body is passed
                    // to the parser as it is.
                    if (response != null) {
                        // 解析服务端响应
                        ApiResponse apiResponse = ApiResponse.fromJsonString(response.getBody());
                        
                        // 判断服务端响应是否成功
                        if (apiResponse.isSuccess()) {
                            // 立即更新内存中的配置
                            updateSpecificConfig(apiResponse, targetSdkName, targetFeatureKey);
                            // 缓存到本地
                            cacheConfig(response.getBody());
                            // 通知配置更新
                            notifyConfigUpdated();
                            LogHelper.i(TAG, "Canary config for " + targetSdkName + ":" + targetFeatureKey + " updated immediately");
                        } else {
                            // 服务端返回错误
                            String errorMsg = "Server returned error: code=" + apiResponse.getCode() 
                                + " subcode=" + apiResponse.getSubcode() + " status=" + apiResponse.getStatus();
                            LogHelper.w(TAG, errorMsg);
                            // 通知配置更新失败
                            notifyConfigUpdateFailed(errorMsg);
                        }
                    } else {
                        LogHelper.w(TAG, "Failed to get response from server for " + targetSdkName + ":" + targetFeatureKey);
                        LogHelper.e(TAG, "Response is null - possible network timeout or connection failure");
                        // 网络错误或超时,通知配置更新失败;serverConfig 保留上次成功状态
                        notifyConfigUpdateFailed("Network error");
                    }
                }
            });
        } catch (Exception e) {
            LogHelper.e(TAG, "Error fetching canary config for " + targetSdkName + ":" + targetFeatureKey, e);
            // 异常情况,通知配置更新失败
            notifyConfigUpdateFailed("Exception: " + e.getMessage());
        }
    }
    
    /**
     * 部分更新服务端配置：只更新特定SDK和Feature的配置
     * 
     * @param apiResponse API响应对象
     * @param targetSdkName 目标SDK名称
     * @param targetFeatureKey 目标Feature键名
     */
    private void updateSpecificConfig(ApiResponse apiResponse, String targetSdkName, String targetFeatureKey) {
        // Entries missing from the response are left as they are; nothing is removed from either
        // map.
        if (apiResponse.getResult_set() == null) {
            return;
        }
        
        synchronized (configLock) {
            // 获取特定SDK的配置
            Map<String, ApiResponse.FunctionConfig> sdkFeatures = apiResponse.getResult_set().get(targetSdkName);
            if (sdkFeatures != null) {
                // 获取特定Feature的配置
                ApiResponse.FunctionConfig featureConfig = sdkFeatures.get(targetFeatureKey);
                if (featureConfig != null) {
                    // This config is built from extra, overlay, selection and the enabled field.
                    ServerFeatureConfig newConfig = new ServerFeatureConfig(
                        featureConfig.getExtra(),
                        featureConfig.shouldOverrideProductSwitch(),
                        featureConfig.isSelectedForGrayRelease(),
                        featureConfig.getEnabled()
                    );
                    
                    // 更新异步消费端配置
                    Map<String, ServerFeatureConfig> serverSdkConfig = serverConfig.get(targetSdkName);
                    // Creates the per-SDK map when the SDK has never had an entry, for example
                    // after an empty cache at cold start.
                    if (serverSdkConfig == null) {
                        serverSdkConfig = new HashMap<>();
                        serverConfig.put(targetSdkName, serverSdkConfig);
                    }
                    serverSdkConfig.put(targetFeatureKey, newConfig);
                    
                    // 更新同步消费端配置
                    Map<String, ServerFeatureConfig> serverSdkConfigSync = serverConfigSync.get(targetSdkName);
                    if (serverSdkConfigSync == null) {
                        serverSdkConfigSync = new HashMap<>();
                        serverConfigSync.put(targetSdkName, serverSdkConfigSync);
                    }
                    // The same object goes into both maps, so a later full fetch replaces the sync
                    // copy while serverConfig keeps this one.
                    serverSdkConfigSync.put(targetFeatureKey, newConfig);
                    
                    LogHelper.i(TAG, "Updated config for " + targetSdkName + ":" + targetFeatureKey 
                        + " - enabled: " + featureConfig.isSelectedForGrayRelease() 
                        + ", override: " + featureConfig.shouldOverrideProductSwitch());
                } else {
                    LogHelper.w(TAG, "No config found for feature " + targetFeatureKey + " in response");
                }
            } else {
                LogHelper.w(TAG, "No config found for SDK " + targetSdkName + " in response");
            }
            
            // Runs whether or not the target was found, and queues a snapshot of the whole sync
            // map.
            collectRemoteLogData(serverConfigSync);
        }
    }
    
    // ==================== Log Data Collection and Upload ====================
    
    /**
     * 收集本地日志数据 (加载本地缓存配置时)
     */
    private void collectLocalLogData() {
        // Serializes serverConfig, as loaded from the cache, into the canary_local entry,
        // replacing any previous one.
        try {
            JSONObject logData = new JSONObject();
            
            logData.put("step", "canary_local");
            // Unless getFingerprint ran earlier, no fingerprint exists yet at cold start, and an
            // empty string is logged.
            logData.put("fingerprint", fingerprint != null ? fingerprint : "");
            logData.put("d_s", deviceSeed);
            logData.put("debug", isDebug ? "1" : "0");
            logData.put("env", this.envName != null ? this.envName : "");
            
            JSONObject configData = new JSONObject();
            // Read under configLock, so the snapshot cannot mix two rebuilds.
            synchronized (configLock) {
                for (Map.Entry<String, Map<String, ServerFeatureConfig>> sdkEntry : serverConfig.entrySet()) {
                    String sdkName = sdkEntry.getKey();
                    Map<String, ServerFeatureConfig> features = sdkEntry.getValue();
                    
                    if (features != null) {
                        JSONObject features_obj = new JSONObject();
                        for (Map.Entry<String, ServerFeatureConfig> featureEntry : features.entrySet()) {
                            String featureKey = featureEntry.getKey();
                            ServerFeatureConfig config = featureEntry.getValue();
                            
                            if (config != null) {
                                JSONObject serializedConfig = new JSONObject();
                                serializedConfig.put("enabled", config.isSelectedForGrayRelease());
                                serializedConfig.put("overlay", config.shouldOverrideProductSwitch());
                                features_obj.put(featureKey, serializedConfig);
                            }
                        }
                        
                        // An SDK whose feature map yields no serialized entries is left out of
                        // config.
                        if (features_obj.length() > 0) {
                            configData.put(sdkName, features_obj);
                        }
                    }
                }
            }
            
            logData.put("config", configData);
            // A volatile write, so uploadLogProxy on another thread sees the complete object.
            localLogData = logData;
            
            LogHelper.d(TAG, "Local log data collected for canary_local: " + logData.toString());
        } catch (Exception e) {
            LogHelper.e(TAG, "Error collecting local log data", e);
        }
    }
    
    /**
     * 收集远程日志数据 (请求后服务端配置)
     * 每次更新后将最新数据放入待上传队列
     */
    private void collectRemoteLogData(Map<String, Map<String, ServerFeatureConfig>> currentServerConfig) {
        // Both callers hold configLock, so the map does not change during the walk. The entry
        // format matches canary_local except for the step value and the map it reads.
        try {
            JSONObject logData = new JSONObject();
            
            logData.put("step", "canary_remote");
            logData.put("fingerprint", fingerprint != null ? fingerprint : "");
            logData.put("d_s", deviceSeed);
            logData.put("debug", isDebug ? "1" : "0");
            logData.put("env", this.envName != null ? this.envName : "");
            
            JSONObject configData = new JSONObject();
            for (Map.Entry<String, Map<String, ServerFeatureConfig>> sdkEntry : currentServerConfig.entrySet()) {
                String sdkName = sdkEntry.getKey();
                Map<String, ServerFeatureConfig> features = sdkEntry.getValue();
                
                if (features != null) {
                    JSONObject features_obj = new JSONObject();
                    for (Map.Entry<String, ServerFeatureConfig> featureEntry : features.entrySet()) {
                        String featureKey = featureEntry.getKey();
                        ServerFeatureConfig config = featureEntry.getValue();
                        
                        if (config != null) {
                            JSONObject serializedConfig = new JSONObject();
                            serializedConfig.put("enabled", config.isSelectedForGrayRelease());
                            serializedConfig.put("overlay", config.shouldOverrideProductSwitch());
                            features_obj.put(featureKey, serializedConfig);
                        }
                    }
                    
                    if (features_obj.length() > 0) {
                        configData.put(sdkName, features_obj);
                    }
                }
            }
            
            logData.put("config", configData);
            
            remoteLogQueue.offer(logData);
            
            LogHelper.d(TAG, "Remote log data collected for canary_remote: " + logData.toString());
        } catch (Exception e) {
            LogHelper.e(TAG, "Error collecting remote log data", e);
        }
    }
    
    
    /**
     * 重新生成指纹
     * 构建配置请求 URL 前或指纹为空时调用
     */
    private void regenerateFingerprint() {
        // 构建 sdk_versions map
        Map<String, String> sdkVersions = new HashMap<>();
        // Versions come from the current registry, so registering or replacing an SDK changes the
        // next fingerprint.
        for (Map.Entry<String, SDKInfo> entry : sdkRegistry.entrySet()) {
            sdkVersions.put(entry.getKey(), entry.getValue().getVersion());
        }
        
        // 重新生成指纹
        this.fingerprint = FingerprintGenerator.generate(
            gameId, platform, packageName, appChannel, isDebug, deviceSeed, sdkVersions
        );
        
        LogHelper.d(TAG, "Fingerprint regenerated: " + this.fingerprint);
    }
    
    /**
     * 计算设备种子值
     * 基于 udid 生成确定性的 0-99 范围内的种子值
     * 
     * @return d_s 值 (0-99)
     */
    private int computeDeviceSeed() {
        // Returns 0 when udid is null or empty.
        if (udid == null || udid.isEmpty()) {
            return 0;
        }
        // 将 hashCode 视为无符号 32 位整数，再对 100 取模
        long uint32Value = Integer.toUnsignedLong(udid.hashCode());
        // Example: udid "ab" hashes to 3105, giving 5. A hash of -1 is read as 4294967295, giving
        // 95, so the seed is never negative.
        return (int) (uint32Value % 100);
    }
}
