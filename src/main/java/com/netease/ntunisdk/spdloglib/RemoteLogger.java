package com.netease.ntunisdk.spdloglib;

import com.netease.ntunisdk.spdloglib.util.Logging;

/**
 * RemoteLogger 远程日志记录器
 *
 * <p>基于 native 库实现的日志记录器，写入本地日志文件，并按配置将日志上报到服务器。
 *
 * <p>典型使用流程：
 * <ol>
 *   <li>创建 logger 实例：通过构造函数 {@link #RemoteLogger(String, String, RemoteLogConfig)} 创建并初始化
 *   <li>健康检查：通过 {@link #isValid()} 验证实例是否可用
 *   <li>记录日志：调用 {@link #log(int, String)} 或便捷方法
 *   <li>刷新日志：使用 {@link #flush()} 立即刷新
 *   <li>释放资源：使用 {@link #release()} 清理资源
 * </ol>
 */
public class RemoteLogger {

    private static final String TAG = "RemoteLogger";

    // ==================== 加载 Native 库 ====================

    static {
        // Runs when the class is first loaded; if the library is missing, this throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("spdloglib");
    }

    // ==================== 错误码常量 ====================

    /** 操作成功 */
    public static final int SUCCESS = 0;

    /** 参数无效 */
    public static final int ERROR_INVALID_PARAM = -1;

    /** 内存分配失败 */
    public static final int ERROR_ALLOCATION_FAILED = -2;

    /** 文件操作失败 */
    public static final int ERROR_FILE_OPEN_FAILED = -3;

    /** 资源已存在 */
    public static final int ERROR_ALREADY_EXISTS = -4;

    /** 资源未找到 */
    public static final int ERROR_NOT_FOUND = -5;

    /** 线程池不存在 */
    public static final int ERROR_THREAD_POOL_NOT_EXIST = -6;

    /** 日志格式错误 */
    public static final int ERROR_FORMAT = -7;

    /** 未知错误 */
    public static final int ERROR_UNKNOWN = -99;

    // ==================== 日志级别常量 ====================

    /** TRACE 级别 */
    public static final int LEVEL_TRACE = 0;

    /** DEBUG 级别 */
    public static final int LEVEL_DEBUG = 1;

    /** INFO 级别 */
    public static final int LEVEL_INFO = 2;

    /** WARN 级别 */
    public static final int LEVEL_WARN = 3;

    /** ERROR 级别 */
    public static final int LEVEL_ERROR = 4;

    /** CRITICAL 级别 */
    public static final int LEVEL_CRITICAL = 5;

    /** 关闭日志 */
    public static final int LEVEL_OFF = 6;

    // ==================== 配置值常量 ====================

    /** 未设置标记 */
    private static final long UNSET = -1;

    // ==================== 实例成员 ====================

    private final String loggerName;    // Logger 名称
    /**
     * 0 means no native logger; it is set to 0 after release so the handle is never passed to
     * native code twice.
     */
    private long nativeHandle = 0;      // Native 句柄

    /**
     * Volatile so a release() on one thread is seen by isValid() on others. Native calls and
     * release() synchronize on this instance, so release waits for a call already in progress.
     */
    private volatile boolean released = false;

    // ==================== 构造函数 ====================

    /**
     * 创建远程日志记录器
     *
     * @param loggerName 日志记录器名称（用于标识）
     * @param filename 日志文件路径
     * @param config 远程日志配置信息
     * @param maxFileSize 日志文件最大大小
     * @param maxFiles 保留日志文件数量
     * @param truncate 创建文件时是否截断已存在的文件
     * @param rotateHour 日志轮转时间点-小时
     * @param rotateMinute 日志轮转时间点-分钟
     */
    public RemoteLogger(String loggerName, String filename, RemoteLogConfig config,
            long maxFileSize, long maxFiles, boolean truncate, long rotateHour, long rotateMinute) {
        // Invalid arguments throw here instead of yielding an invalid instance; a native create
        // failure only logs and leaves the handle at 0.
        if (loggerName == null || loggerName.isEmpty()) {
            throw new IllegalArgumentException("loggerName cannot be null or empty");
        }
        if (filename == null || filename.isEmpty()) {
            throw new IllegalArgumentException("filename cannot be null or empty");
        }
        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }

        this.loggerName = loggerName;
        this.nativeHandle = nativeCreate(
                loggerName,
                filename,
                config.getServerUrl(),
                config.getAuthKey(),
                config.getGameId(),
                config.getGlobalHeaders(),
                config.getGlobalPayload(),
                config.getBatchSize(),
                maxFileSize,
                maxFiles,
                truncate,
                rotateHour,
                rotateMinute,
                config.getBaseInterval(),
                config.getMaxRetryInterval(),
                config.getDecayFactor(),
                config.getMaxSizePerReq(),
                config.getMaxLogCntOneRound(),
                config.getMaxSizePerLog(),
                config.getMaxQueueMemSize()
        );

        // The object is still constructed; callers must check isValid().
        if (this.nativeHandle == 0) {
            Logging.loge(TAG, "Failed to create RemoteLogger: " + loggerName);
        }
    }

    /**
     * 创建远程日志记录器 - 使用默认参数
     *
     * @param loggerName 日志记录器名称
     * @param filename 日志文件路径
     * @param config 远程日志配置信息
     */
    public RemoteLogger(String loggerName, String filename, RemoteLogConfig config) {
        this(loggerName, filename, config, UNSET, UNSET, false, UNSET, UNSET);
    }

    /**
     * 创建远程日志记录器 - 使用设置轮转配置
     *
     * @param loggerName 日志记录器名称
     * @param filename 日志文件路径
     * @param config 远程日志配置信息
     * @param maxFileSize 日志文件最大大小
     * @param maxFiles 保留日志文件数量
     */
    public RemoteLogger(String loggerName, String filename, RemoteLogConfig config,
            long maxFileSize, long maxFiles) {
        this(loggerName, filename, config, maxFileSize, maxFiles, false, UNSET, UNSET);
    }

    // ==================== Native 方法声明 ====================

    private static native long nativeCreate(
            String loggerName,
            String filename,
            String serverUrl,
            String authKey,
            String gameId,
            String globalHeaders,
            String globalPayload,
            long batchSize,
            long maxFileSize,
            long maxFiles,
            boolean truncate,
            long rotateHour,
            long rotateMinute,
            long baseInterval,
            long maxRetryInterval,
            double decayFactor,
            long maxSizePerReq,
            long maxLogCntOneRound,
            long maxSizePerLog,
            long maxQueueMemSize
    );

    private static native void nativeRelease(long handle);

    private static native int nativeLog(long handle, int level, String message);

    private static native int nativeFlush(long handle);

    private static native int nativeSetLevel(long handle, int level);

    private static native int nativeSetPattern(long handle, String pattern);

    private static native int nativeSetFlushEvery(long handle, long interval);

    private static native int nativeSetConfig(
            long handle,
            String serverUrl,
            String authKey,
            String gameId,
            String globalHeaders,
            String globalPayload,
            long batchSize,
            long baseInterval,
            long maxRetryInterval,
            double decayFactor,
            long maxSizePerReq,
            long maxLogCntOneRound,
            long maxSizePerLog,
            long maxQueueMemSize
    );

    private static native RemoteLoggerStats nativeGetStats(long handle);

    // ==================== Getter ====================

    /**
     * 检查 RemoteLogger 是否有效
     * @return true 表示 RemoteLogger 有效
     */
    public boolean isValid() {
        return nativeHandle != 0 && !released;
    }

    /**
     * 获取日志记录器名称
     * @return 日志记录器名称
     */
    public String getLoggerName() {
        return loggerName;
    }

    // ==================== 日志记录 ====================

    /**
     * 记录日志
     * @param level 日志级别 (LEVEL_TRACE ~ LEVEL_CRITICAL, LEVEL_OFF)
     * @param message 日志消息
     * @return 错误码 (SUCCESS, ERROR_INVALID_PARAM, ERROR_NOT_FOUND 等)
     */
    public synchronized int log(int level, String message) {
        // Validity is checked before the message null check, so a released logger reports
        // ERROR_NOT_FOUND even for a null message.
        if (!isValid()) {
            return ERROR_NOT_FOUND;
        }
        if (message == null) {
            return ERROR_INVALID_PARAM;
        }
        return nativeLog(nativeHandle, level, message);
    }

    /**
     * 记录 TRACE 级别日志
     * @param message 日志消息
     * @return 错误码
     */
    public int trace(String message) {
        return log(LEVEL_TRACE, message);
    }

    /**
     * 记录 DEBUG 级别日志
     * @param message 日志消息
     * @return 错误码
     */
    public int debug(String message) {
        return log(LEVEL_DEBUG, message);
    }

    /**
     * 记录 INFO 级别日志
     * @param message 日志消息
     * @return 错误码
     */
    public int info(String message) {
        return log(LEVEL_INFO, message);
    }

    /**
     * 记录 WARN 级别日志
     * @param message 日志消息
     * @return 错误码
     */
    public int warn(String message) {
        return log(LEVEL_WARN, message);
    }

    /**
     * 记录 ERROR 级别日志
     * @param message 日志消息
     * @return 错误码
     */
    public int error(String message) {
        return log(LEVEL_ERROR, message);
    }

    /**
     * 记录 CRITICAL 级别日志
     * @param message 日志消息
     * @return 错误码
     */
    public int critical(String message) {
        return log(LEVEL_CRITICAL, message);
    }

    // ==================== 日志控制 ====================

    /**
     * 强制刷新日志
     *
     * @return 错误码 (ERROR_NOT_FOUND 表示实例无效)
     */
    public synchronized int flush() {
        if (!isValid()) {
            return ERROR_NOT_FOUND;
        }
        return nativeFlush(nativeHandle);
    }

    /**
     * 设置日志级别
     * @param level 日志级别
     * @return 错误码
     */
    public synchronized int setLevel(int level) {
        if (!isValid()) {
            return ERROR_NOT_FOUND;
        }
        return nativeSetLevel(nativeHandle, level);
    }

    /**
     * 设置日志格式
     * @param pattern 日志格式模式
     * @return 错误码
     */
    public synchronized int setPattern(String pattern) {
        if (!isValid()) {
            return ERROR_NOT_FOUND;
        }
        if (pattern == null) {
            return ERROR_INVALID_PARAM;
        }
        return nativeSetPattern(nativeHandle, pattern);
    }

    /**
     * 设置日志自动刷新间隔
     * @param interval 刷新间隔
     * @return 错误码
     */
    public synchronized int setFlushEvery(long interval) {
        Logging.logd(TAG, "Setting flush interval to: " + interval);
        if (!isValid()) {
            return ERROR_NOT_FOUND;
        }
        return nativeSetFlushEvery(nativeHandle, interval);
    }

    /**
     * 更新远程日志配置（如服务器地址、认证信息等）
     * @param config 远程日志配置信息
     * @return 错误码
     */
    public synchronized int setConfig(RemoteLogConfig config) {
        if (!isValid()) {
            return ERROR_NOT_FOUND;
        }
        if (config == null) {
            return ERROR_INVALID_PARAM;
        }
        return nativeSetConfig(
                nativeHandle,
                config.getServerUrl(),
                config.getAuthKey(),
                config.getGameId(),
                config.getGlobalHeaders(),
                config.getGlobalPayload(),
                config.getBatchSize(),
                config.getBaseInterval(),
                config.getMaxRetryInterval(),
                config.getDecayFactor(),
                config.getMaxSizePerReq(),
                config.getMaxLogCntOneRound(),
                config.getMaxSizePerLog(),
                config.getMaxQueueMemSize()
        );
    }

    // ==================== 统计信息 ====================

    /**
     * 获取运行时统计信息
     * @return 统计信息对象，失败返回 null
     */
    public synchronized RemoteLoggerStats getStats() {
        if (!isValid()) {
            return null;
        }
        return nativeGetStats(nativeHandle);
    }

    // ==================== 资源管理 ====================

    /**
     * 释放 native 资源
     */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * A safety net for loggers that are never released. Finalization timing is not guaranteed, so
     * call release() explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
}
