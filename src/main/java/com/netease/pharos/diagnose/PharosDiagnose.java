/*
 * Runs network diagnoses on one target and reports a JSON result. One shared config is kept under
 * configLock. triggerDiagnose filters by the enable flag and the whitelist, copies the config for
 * the target and passes the copy to startDiagnose, which validates it and hands the work to the
 * caller's ExecutorProxy. executeDiagnose then records the request in mDiagnoseTaskMap, registers
 * a Pharos callback, arms a timeout on the main thread and starts the diagnosis. Whichever of
 * handleResult or the timeout first removes the map entry reports the outcome, and notifyCallback
 * posts every outcome to the main looper.
 */
package com.netease.pharos.diagnose;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.pharos.CallbackManager;
import com.netease.pharos.Pharos;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pharos诊断框架门面类
 */
public class PharosDiagnose {
    /**
     * Guards reads and writes of globalConfig, so the lazy creation in getGlobalConfig cannot race
     * with updateConfig.
     */
    private static final Object configLock = new Object();

    private static final String TAG = "PharosDiagnose";
    private static final String METHOD_ID = "pharosdiagnose";


    private static volatile DiagnoseConfig globalConfig;
    /**
     * Maps each requestId to the target URL of a diagnosis still running. Removing an entry is how
     * a result or a timeout claims the request, so only one of them reports.
     */
    private static final ConcurrentHashMap<String, String> mDiagnoseTaskMap = new ConcurrentHashMap<>();
    /**
     * Maps each requestId to its pending timeout runnable, so cancelTimeout can remove that
     * runnable from mainHandler.
     */
    private static final ConcurrentHashMap<String, Runnable> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Timeouts run and callbacks are delivered on the main thread through this handler. It is
     * created at class load from the main looper.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PharosDiagnose() { }

    /**
     * 从 JSON 字符串更新配置
     */
    public static void updateConfig(String configJson) {
        synchronized (configLock) {
            // Malformed or empty JSON installs a disabled default config instead of failing.
            globalConfig = DiagnoseConfig.fromJson(configJson);
        }
    }

    /**
     * 从 JSONObject 更新配置
     */
    public static void updateConfig(JSONObject configJson) {
        synchronized (configLock) {
            globalConfig = DiagnoseConfig.fromJson(configJson);
        }
    }

    /**
     * 直接更新配置对象
     */
    public static void updateConfig(DiagnoseConfig config) {
        synchronized (configLock) {
            // The object is stored as given, not copied. A null stored here is replaced by a
            // default on the next getGlobalConfig call.
            globalConfig = config;
        }
    }

    /**
     * 获取当前配置
     */
    public static DiagnoseConfig getGlobalConfig() {
        synchronized (configLock) {
            // Creates a disabled default on first use, so this method never returns null.
            if (globalConfig == null) {
                globalConfig = new DiagnoseConfig();
            }
            return globalConfig;
        }
    }

    /**
     * 初始化框架
     */
    public static void init(Context context) {
        Pharos.getInstance().internalInit(context);
        Pharos.getInstance().registerDefaultCallbacks();
    }

    /**
     * 检查诊断功能是否启用
     */
    public static boolean isEnabled() {
        DiagnoseConfig config = getGlobalConfig();
        return config != null && config.isEnable();
    }

    /**
     * 触发诊断（自动检查所有条件）
     *
     * @param host      要诊断的 host
     * @param requestId 请求 ID（可选，不提供则自动生成）
     * @param callback  结果回调
     * @param executor  线程执行器
     */
    public static void triggerDiagnose(String host, String requestId, Callback<JSONObject> callback, ExecutorProxy executor) {
        DiagnoseConfig config = getGlobalConfig();
        if (config == null) {
            notifyCallback(callback, createErrorResult(-1, "Config not initialized"));
            return;
        }

        // Checks run in order and report the first failure: -2 when disabled, -3 when the host
        // fails the whitelist. A null or empty host also gives -3.
        if (!config.isEnable()) {
            notifyCallback(callback, createErrorResult(-2, "Diagnose disabled"));
            return;
        }

        if (!config.isHostInWhitelist(host)) {
            notifyCallback(callback, createErrorResult(-3, "Host not in whitelist"));
            return;
        }

        //每次诊断都需要创建副本避免set操作被覆盖
        DiagnoseConfig diagnoseConfig = config.copyWithHost(host);
        if (!TextUtils.isEmpty(requestId)) {
            diagnoseConfig.setRequestId(requestId);
        }

        startDiagnose(diagnoseConfig, callback, executor);
    }


    /**
     * 开始诊断（使用全局配置）
     *
     * @param host      要诊断的 host
     * @param requestId 请求 ID
     * @param callback  结果回调
     * @param executor  线程执行器
     */
    public static void startDiagnose(String host, String requestId, Callback<JSONObject> callback, ExecutorProxy executor) {
        // Unlike triggerDiagnose, this path skips the whitelist. Only the enable and probe checks
        // in startDiagnose apply.
        DiagnoseConfig config = getGlobalConfig().copyWithHost(host);
        if (!TextUtils.isEmpty(requestId)) {
            config.setRequestId(requestId);
        }
        startDiagnose(config, callback, executor);
    }


    /**
     * 开始诊断（使用指定配置）
     *
     * @param config 诊断配置
     * @param callback 结果回调
     * @param executor 线程执行器
     */
    public static void startDiagnose(DiagnoseConfig config, Callback<JSONObject> callback, ExecutorProxy executor) {

        // Validation errors are reported through notifyCallback without using the executor: -11
        // for an empty url, -2 when disabled, -12 when no probe is enabled.
        if (config == null || TextUtils.isEmpty(config.getUrl())) {
            notifyCallback(callback, createErrorResult(-11, "Host is empty"));
            return;
        }

        if (!config.isEnable()) {
            notifyCallback(callback, createErrorResult(-2, "Diagnose disabled"));
            return;
        }

        if (!config.hasAnyTest()) {
            notifyCallback(callback, createErrorResult(-12, "No test enabled"));
            return;
        }

        // 通过执行器执行
        executor.run(new Runnable() {
            @Override
            public void run() {
                executeDiagnose(config, callback);
            }
        });
    }

    /**
     * 实际执行诊断
     */
    private static void executeDiagnose(DiagnoseConfig config, Callback<JSONObject> callback) {
        // 确保 requestId 不为空
        String requestId = config.getRequestId();
        // A missing requestId is filled with a random UUID and written back into config, so the
        // log entry, the task map and buildRequest all use the same id.
        if (TextUtils.isEmpty(config.getRequestId())) {
            requestId = UUID.randomUUID().toString();
            config.setRequestId(requestId);
        }

        logDiagnoseStart(config);
        // 保存请求和主机的映射关系
        mDiagnoseTaskMap.put(requestId, config.getUrl());

        // The task map entry added just above must exist before any result arrives, because
        // handleResult drops a result whose id is not in the map.
        try {
            // 构建请求
            final JSONObject request = buildRequest(config);
            final String finalRequestId = requestId;

            // 创建回调并注册
            final com.netease.pharos.Callback pharosCallback = new com.netease.pharos.Callback() {
                @Override
                public void onFinish(String result) {
                    handleResult(finalRequestId, result, callback);
                }
            };

            // Registers the listener under this requestId, together with the request JSON, before
            // the diagnosis is started.
            CallbackManager.getInstance().registerCallback(pharosCallback, 0, requestId, request);

            // The timeout is armed before starting, so a diagnosis that never answers still ends
            // with -17 after timeoutMs (15000 ms by default).
            scheduleTimeout(requestId, config.getTimeoutMs(), pharosCallback, callback);

            // 开始诊断
            Pharos.getInstance().diagnose(request.toString());

        } catch (Exception e) {
            // On any failure the timeout and the task entry are cleared, so no later timeout
            // reports for this id. The caller gets -13 with the exception message.
            cancelTimeout(requestId);
            mDiagnoseTaskMap.remove(requestId);
            notifyCallback(callback, createErrorResult(-13, "Start diagnose failed: " + e.getMessage()));
        }

    }

    private static void scheduleTimeout(final String requestId, long timeoutMs, final com.netease.pharos.Callback pharosCallback, final Callback<JSONObject> callback) {

        // Runs on the main thread. Removing the task entry decides the race with handleResult,
        // which removes the same key.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                // 清理timeout记录
                timeoutTasks.remove(requestId);

                // 检查是否已经有结果返回
                String host = mDiagnoseTaskMap.remove(requestId);
                if (host == null) {
                    return; // 已经有结果返回了
                }

                // 取消注册回调
                CallbackManager.getInstance().unregisterCallback(pharosCallback);

                // 超时回调
                notifyCallback(callback, createErrorResult(-17, "Diagnose timeout"));

            }
        };

        timeoutTasks.put(requestId, timeoutTask);
        // A zero or negative timeoutMs makes the task run as soon as the main looper reaches it.
        mainHandler.postDelayed(timeoutTask, timeoutMs);
    }

    private static void cancelTimeout(String requestId) {
        // Does nothing when no timeout is recorded for the id, for example after it has already
        // fired.
        Runnable timeoutTask = timeoutTasks.remove(requestId);
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Emits a start log event with the url, the id, the derived host and the wall-clock time. Any
     * JSON or logging failure is swallowed.
     */
    private static void logDiagnoseStart(DiagnoseConfig config) {
            try {
                JSONObject logData = new JSONObject();
                logData.put("step", "pharos_diagnose_start");
                logData.put("url", config.getUrl());
                logData.put("requestId", config.getRequestId());
                logData.put("diagnose_host", config.getDomain());
                logData.put("start_time", System.currentTimeMillis());
                // 通过CallbackManager触发日志回调
                com.netease.pharos.CallbackManager.getInstance().onDiagnoseClientLog("pharos_diagnose_start", logData.toString());
            } catch (Exception e) {
                // 日志记录失败不应该影响主流程
            }
    }

    /**
     * 获取请求对应的 host
     */
    public static String getHostByRequestId(String requestId) {
        // Returns null once the diagnosis has finished, timed out or failed to start, because each
        // of those removes the entry.
        return mDiagnoseTaskMap.get(requestId);
    }

    private static JSONObject buildRequest(DiagnoseConfig config) throws Exception {
        JSONObject request = new JSONObject();
        request.put("methodId", METHOD_ID);
        request.put("requestId", config.getRequestId());
        request.put("project", config.getProject());
        request.put("area", config.getArea());

        // 日志与内网标记
        request.put("logopen", config.isLogOpen() ? "true" : "false");
        request.put("from", "httpdns");
        request.put("intern_use", config.isInternUse() ? "true" : "false");

        // Extras are written after the fixed fields, so an extra with the same key, such as
        // "project", replaces that field. Pairs with an empty key or value are skipped.
        for (Map.Entry<String, String> entry : config.getExtras().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            request.put(key, value);
        }

        final String host = config.getUrl();
        final String domain = config.getDomain();

        // DNS 配置
        if (config.isDnsTest() && !TextUtils.isEmpty(domain)) {
            JSONObject dns = new JSONObject();
            dns.put("host", domain);
            request.put("dns", dns);
        }

        // MTR 配置
        if (config.isTraceRoute() && !TextUtils.isEmpty(domain)) {
            JSONObject trace = new JSONObject();
            JSONArray hosts = new JSONArray();
            hosts.put(domain);
            // The route-trace target is a one-element array, not a string.
            trace.put("host", hosts);
            trace.put("lag_pks", config.getLagPks());
            trace.put("lag_timeout", config.getLagTimeout());
            request.put("mtr", trace);
        }

        // HTTP 配置
        if (config.isHttpTest() && !TextUtils.isEmpty(host)) {
            JSONObject curlInfo = new JSONObject();
            curlInfo.put("url", host);
            request.put("curl_info", curlInfo);
        }

        return request;
    }

    private static void handleResult(String requestId, String result, Callback<JSONObject> callback) {
        // 检查请求是否仍在进行
        String targetHost = mDiagnoseTaskMap.remove(requestId);
        if (targetHost == null) {
            return;
        }

        // The timeout is cancelled only after the claim, so a pending timeout cannot send a second
        // report.
        cancelTimeout(requestId);

        // Errors: -14 for an empty response, -18 when the reply's methodId is not pharosdiagnose,
        // -16 when the reply is not valid JSON.
        if (TextUtils.isEmpty(result)) {
            notifyCallback(callback, createErrorResult(-14, "Empty response"));
            return;
        }

        try {
            JSONObject response = new JSONObject(result);

            String methodId = response.optString("methodId");
            if (!METHOD_ID.equals(methodId)) {
                notifyCallback(callback, createErrorResult(-18, "Unexpected methodId"));
                return;
            }
            // Adds the target back onto a successful reply: diagnose_host holds the host part and
            // url the target as requested.
            response.put("diagnose_host", DiagnoseConfig.parseDomain(targetHost));
            response.put("url", targetHost);
            notifyCallback(callback, response);
        } catch (Exception e) {
            notifyCallback(callback, createErrorResult(-16, "Parse response failed"));
        }
    }

    private static void notifyCallback(final Callback<JSONObject> callback, final JSONObject result) {

        // Without a callback, nothing is logged or posted.
        if (callback == null) {
            return;
        }
            try {
                // The log receives a copy with step forced to "pharos_diagnose", so the object
                // handed to the caller keeps its own fields unchanged.
                JSONObject resultData = new JSONObject(result.toString());
                if (resultData.has("step")) {
                    resultData.remove("step");
                }
                resultData.put("step", "pharos_diagnose");
                // 通过CallbackManager触发日志回调
                CallbackManager.getInstance().onDiagnoseClientLog("pharos_diagnose", resultData.toString());
            } catch (Exception e) {
                // 日志记录失败不应该影响主流程
            }
        // Delivery is posted to the main thread even when notifyCallback is called from the
        // executor's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(result);
            }
        });
    }

    private static JSONObject createErrorResult(int code, String message) {
        // Every error has the same shape: success false, status 1, a negative code and a message.
        JSONObject error = new JSONObject();
        try {
            error.put("success", false);
            error.put("code", code);
            error.put("status", 1);
            error.put("message", message);
        } catch (Exception e) {
        }
        return error;
    }
}
