/*
 * Keeps one logger per project name, each writing to its own drpf_<project>.txt file under
 * roostxlog and uploading through its own RemoteLogger. A static init stores the application
 * context, a UrlProvider and an optional JSON config; getInst later builds a project's logger on
 * first use from that stored state and caches it in a concurrent map. When input is missing or
 * creation fails, callers get a shared placeholder whose calls return ERROR_NOT_FOUND or null
 * instead of throwing. Creation, flushAll and releaseAll all lock the class, so releaseAll cannot
 * run midway through building an instance.
 */
package com.netease.ntunisdk.spdloglib;

import android.content.Context;

import com.netease.ntunisdk.spdloglib.util.Logging;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * DRPFLogger 封装类
 * 支持按 project 多实例，底层基于 RemoteLogger 实现
 */
public class DRPFLogger {
    private static final String TAG = "DRPFLogger";

    /**
     * URL 提供者接口，用于获取 project 对应的服务器地址。
     * <p>
     * init() 时传入，内部缓存。每次创建新实例时调用 getUrl(project)。
     */
    public interface UrlProvider {
        /**
         * Called when a project's logger is first created, and again on each retry after a failed
         * creation; a null return becomes an empty server URL through setServerUrl.
         */
        String getUrl(String project);
    }

    // 全局缓存
    private static Context sAppContext;
    private static UrlProvider sUrlProvider;
    /**
     * Read by every logger created after init; calling init again affects only projects not yet
     * created, since cached instances keep the config they were built with.
     */
    private static JSONObject sConfigExtra;

    // 多实例缓存
    private static final Map<String, DRPFLogger> sInstances = new ConcurrentHashMap<>();

    // 预创建的全局空占位符实例
    private static final DRPFLogger EMPTY_INSTANCE = new DRPFLogger(null, true);

    private RemoteLogger remoteLogger;
    private volatile boolean initialized = false;
    /**
     * True only for EMPTY_INSTANCE, which has a null project and never gets a RemoteLogger.
     */
    private final boolean isEmpty;
    private final String project;

    private DRPFLogger(String project, boolean isEmpty) {
        this.project = project;
        this.isEmpty = isEmpty;
    }

    /**
     * 初始化 DRPFLogger 环境
     *
     * <p>通过 {@link UrlProvider} 获取服务器地址。
     * 内部缓存 UrlProvider，每次创建新实例时调用 {@code urlProvider.getUrl(project)}。
     *
     * @param context     Context
     * @param urlProvider 服务器地址提供者，根据 project 返回对应的 URL
     */
    public static void init(Context context, UrlProvider urlProvider) {
        init(context, urlProvider, null);
    }

    public static void init(Context context, UrlProvider urlProvider, JSONObject config) {
        if (context == null) {
            Logging.loge(TAG, "init: Context cannot be null");
            return;
        }
        if (urlProvider == null) {
            Logging.loge(TAG, "init: UrlProvider cannot be null");
            return;
        }

        // The application context is kept rather than the one passed in; it is also the only thing
        // isGlobalInitialized tests.
        sAppContext = context.getApplicationContext();
        sUrlProvider = urlProvider;
        sConfigExtra = config;
        Logging.logi(TAG, "DRPFLogger global init completed");
    }

    /**
     * 检查全局环境是否已初始化
     */
    public static boolean isGlobalInitialized() {
        return sAppContext != null;
    }

    /**
     * 获取指定 project 的 DRPFLogger 实例（多实例模式）
     * - 同一 project 返回同一实例
     * - 不同 project 返回不同实例
     * - 创建失败返回预创建的全局空占位符实例（可安全调用）
     *
     * @param project 项目名
     * @return DRPFLogger 实例
     */
    public static DRPFLogger getInst(String project) {
        if (project == null || project.isEmpty()) {
            Logging.logw(TAG, "getInst: project cannot be null or empty, returning empty instance");
            return EMPTY_INSTANCE;
        }

        if (sAppContext == null) {
            Logging.logw(TAG, "getInst: DRPFLogger not initialized, call init(Context) first, returning empty instance");
            return EMPTY_INSTANCE;
        }

        // The fast path reads the ConcurrentHashMap without locking; the second lookup under the
        // class lock stops two threads from creating loggers for the same project.
        DRPFLogger instance = sInstances.get(project);
        if (instance == null) {
            synchronized (DRPFLogger.class) {
                instance = sInstances.get(project);
                if (instance == null) {
                    instance = createInstance(project);
                    // Only successful loggers are cached; a failure is not remembered, so the next
                    // getInst for that project attempts creation again.
                    if (instance != null && !instance.isEmpty) {
                        sInstances.put(project, instance);
                    } else {
                        instance = EMPTY_INSTANCE;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * 使用缓存的全局配置创建 DRPFLogger 实例
     */
    private static DRPFLogger createInstance(String project) {
        try {
            DRPFLogger logger = new DRPFLogger(project, false);

            File logDir = new File(sAppContext.getFilesDir(), Consts.ROOSTX_LOG_DIR);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            // For project "abc" the file is drpf_abc.txt and the logger name drpf_logger_abc, so
            // distinct projects get distinct files and native logger names.
            File logFile = new File(logDir, Consts.DRPF_LOG_FILE_PREFIX + project + Consts.DRPF_LOG_FILE_SUFFIX);
            String logFilePath = logFile.getAbsolutePath();
            String loggerName = Consts.DRPF_LOGGER_NAME_PREFIX + project;

            String serverUrl = sUrlProvider.getUrl(project);

            Logging.logi(TAG, "Creating DRPFLogger for project: " + project + ", log file: " + logFilePath + ", server: " + serverUrl);

            // Only the server URL is added to the JSON values, so game id, auth key, headers and
            // payload stay empty strings.
            RemoteLogConfig remoteConfig = RemoteLogConfig.fromJson(sConfigExtra)
                    .setServerUrl(serverUrl);

            long maxFileSize = (sConfigExtra != null)
                    ? sConfigExtra.optLong(Consts.KEY_MAX_FILE_SIZE, -1) : -1;

            logger.remoteLogger = new RemoteLogger(
                    loggerName,
                    logFilePath,
                    remoteConfig,
                    maxFileSize,
                    -1,
                    false,
                    -1,
                    -1);

            // Same scaling as in ClientLogger: base_interval 10 passes 10000 to setFlushEvery.
            logger.remoteLogger.setFlushEvery(remoteConfig.getBaseInterval() * 1000);

            if (logger.remoteLogger.isValid()) {
                logger.initialized = true;
                Logging.logi(TAG, "DRPFLogger created successfully for project: " + project);
                return logger;
            } else {
                Logging.loge(TAG, "Failed to create RemoteLogger for project: " + project);
                // A zero native handle gives null here, which getInst replaces with
                // EMPTY_INSTANCE.
                return null;
            }
        } catch (Exception e) {
            Logging.loge(TAG, "Exception creating DRPFLogger for project: " + project + ", " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 检查 DRPFLogger 是否已初始化完成
     */
    public boolean isInitialized() {
        return !isEmpty && initialized && remoteLogger != null && remoteLogger.isValid();
    }

    /**
     * 检查是否为空占位符实例
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * 获取 project 名
     */
    public String getProject() {
        return project;
    }

    /**
     * 记录 INFO 级日志
     * 如果 DRPFLogger 未初始化，则不记录任何内容
     *
     * @param message 日志内容
     * @return 错误码，RemoteLogger.SUCCESS 表示成功
     */
    public synchronized int log(String message) {
        // Checked apart from isInitialized so the warning tells placeholders from released or
        // failed instances; both paths return ERROR_NOT_FOUND (-5).
        if (isEmpty) {
            Logging.logw(TAG, "log: Called on empty instance, message ignored");
            return RemoteLogger.ERROR_NOT_FOUND;
        }
        if (!isInitialized()) {
            Logging.logw(TAG, "log: DRPFLogger not initialized for project: " + project);
            return RemoteLogger.ERROR_NOT_FOUND;
        }
        Logging.logd(TAG, "Logging INFO for project: " + project + ", message: " + message);
        return remoteLogger.info(message);
    }

    /**
     * 立即刷新日志
     * 如果 DRPFLogger 未初始化，则不执行任何操作
     *
     * @return 错误码，RemoteLogger.SUCCESS 表示成功
     */
    public synchronized int flush() {
        if (isEmpty || !isInitialized()) {
            Logging.logw(TAG, "flush: DRPFLogger not available");
            return RemoteLogger.ERROR_NOT_FOUND;
        }
        return remoteLogger.flush();
    }

    /**
     * 获取统计信息
     * 如果 DRPFLogger 未初始化，则返回 null
     *
     * @return RemoteLoggerStats 对象，失败返回 null
     */
    public synchronized RemoteLoggerStats getStats() {
        if (isEmpty || !isInitialized()) {
            Logging.logw(TAG, "getStats: DRPFLogger not available");
            return null;
        }
        return remoteLogger.getStats();
    }

    /**
     * Called only from releaseAll; references callers still hold then return ERROR_NOT_FOUND, and
     * because the map is cleared, getInst builds a new instance.
     */
    private synchronized void releaseInternal() {
        if (remoteLogger != null) {
            Logging.logi(TAG, "Releasing DRPFLogger for project: " + project);
            remoteLogger.release();
            remoteLogger = null;
        }
        initialized = false;
    }

    /**
     * 刷新所有已初始化的 DRPFLogger 实例
     */
    public static synchronized void flushAll() {
        Logging.logi(TAG, "Flushing all DRPFLogger instances");
        // Only instances whose RemoteLogger is still valid are flushed; each flush also takes that
        // instance's own lock while the class lock is held.
        for (DRPFLogger instance : sInstances.values()) {
            if (instance != null && instance.isInitialized()) {
                instance.flush();
            }
        }
    }

    /**
     * 释放所有 DRPFLogger 实例
     */
    public static synchronized void releaseAll() {
        Logging.logi(TAG, "Releasing all DRPFLogger instances");
        for (DRPFLogger instance : sInstances.values()) {
            instance.releaseInternal();
        }
        // Clearing after the loop means the next getInst for any project creates a new logger from
        // the current global context, provider and config.
        sInstances.clear();
    }
}
