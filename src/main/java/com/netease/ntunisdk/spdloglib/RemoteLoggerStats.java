package com.netease.ntunisdk.spdloglib;

/**
 * RemoteLoggerStats
 *
 */
public class RemoteLoggerStats {
    // 当前队列大小
    private final long currentQueueSize;

    // 累计丢弃日志数
    private final long discardCount;

    // 当前重试次数（当前重试任务已执行次数）
    private final int retryCount;

    // 当前重试间隔毫秒数
    private final long currentRetryInterval;

    // HTTP 请求成功次数
    private final long httpRequestSuccessCount;

    // HTTP 请求失败次数
    private final long httpRequestFailureCount;

    // 成功上报日志总数
    private final long logsSentSuccessCount;

    // 完成 flush 任务总轮数
    private final long flushRoundCount;

    // 每批发送的日志条数阈值
    private final long configBatchSize;

    // 基础发送间隔（毫秒）
    private final long configBaseInterval;

    // 最大重试间隔（毫秒）
    private final long configMaxRetryInterval;

    // 退避因子
    private final double configDecayFactor;

    // 单请求最大字节数
    private final long configMaxSizePerReq;

    // 单轮最大日志条数
    private final long configMaxLogCntOneRound;

    // 单条日志最大字节数
    private final long configMaxSizePerLog;

    // 队列最大内存容量
    private final long configMaxQueueMemSize;

    /**
     * 构造 RemoteLoggerStats 实例
     * 
     * @param currentQueueSize        当前队列大小（条数）
     * @param discardCount            累计丢弃日志数
     * @param retryCount              当前重试次数（当前重试任务已执行次数）
     * @param currentRetryInterval    当前重试间隔毫秒数
     * @param httpRequestSuccessCount HTTP 请求成功次数
     * @param httpRequestFailureCount HTTP 请求失败次数
     * @param logsSentSuccessCount    成功上报日志总数
     * @param flushRoundCount         完成 flush 任务总轮数
     * @param configBatchSize         每批发送的日志条数阈值
     * @param configBaseInterval      基础发送间隔（毫秒）
     * @param configMaxRetryInterval  最大重试间隔（毫秒）
     * @param configDecayFactor       退避因子
     * @param configMaxSizePerReq     单请求最大字节数
     * @param configMaxLogCntOneRound 单轮最大日志条数
     * @param configMaxSizePerLog     单条日志最大字节数
     * @param configMaxQueueMemSize   队列最大内存容量
     */
    public RemoteLoggerStats(
            long currentQueueSize,
            long discardCount,
            int retryCount,
            long currentRetryInterval,
            long httpRequestSuccessCount,
            long httpRequestFailureCount,
            long logsSentSuccessCount,
            long flushRoundCount,
            long configBatchSize,
            long configBaseInterval,
            long configMaxRetryInterval,
            double configDecayFactor,
            long configMaxSizePerReq,
            long configMaxLogCntOneRound,
            long configMaxSizePerLog,
            long configMaxQueueMemSize) {
        // All sixteen fields are final and set only here, so an instance is a fixed snapshot of
        // counters and settings taken at one moment; it never updates as the logger keeps running.
        this.currentQueueSize = currentQueueSize;
        this.discardCount = discardCount;
        // retryCount is the only int counter; every other count is a long, so the getter and
        // toString keep that int type.
        this.retryCount = retryCount;
        this.currentRetryInterval = currentRetryInterval;
        this.httpRequestSuccessCount = httpRequestSuccessCount;
        this.httpRequestFailureCount = httpRequestFailureCount;
        this.logsSentSuccessCount = logsSentSuccessCount;
        this.flushRoundCount = flushRoundCount;
        // The config values are copied in alongside the counters so a single snapshot shows both
        // the live numbers and the limits they were measured against.
        this.configBatchSize = configBatchSize;
        this.configBaseInterval = configBaseInterval;
        this.configMaxRetryInterval = configMaxRetryInterval;
        // configDecayFactor is the only double field, and toString prints it in Java's default
        // double form, such as 2.0.
        this.configDecayFactor = configDecayFactor;
        this.configMaxSizePerReq = configMaxSizePerReq;
        this.configMaxLogCntOneRound = configMaxLogCntOneRound;
        this.configMaxSizePerLog = configMaxSizePerLog;
        this.configMaxQueueMemSize = configMaxQueueMemSize;
    }

    /**
     * 获取当前队列大小（条数）
     *
     * @return 当前队列中的日志条数
     */
    public long getCurrentQueueSize() {
        return currentQueueSize;
    }

    /**
     * 获取累计丢弃日志数
     *
     * @return 累计丢弃的日志条数
     */
    public long getDiscardCount() {
        return discardCount;
    }

    /**
     * 获取当前重试次数
     *
     * @return 当前重试任务已执行次数
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * 获取当前重试间隔（毫秒）
     *
     * @return 当前重试间隔毫秒数
     */
    public long getCurrentRetryInterval() {
        return currentRetryInterval;
    }

    /**
     * 获取 HTTP 请求成功次数
     *
     * @return HTTP 请求成功的累计次数
     */
    public long getHttpRequestSuccessCount() {
        return httpRequestSuccessCount;
    }

    /**
     * 获取 HTTP 请求失败次数
     *
     * @return HTTP 请求失败的累计次数
     */
    public long getHttpRequestFailureCount() {
        return httpRequestFailureCount;
    }

    /**
     * 获取成功上报日志总数
     *
     * @return 成功上报的日志累计总条数
     */
    public long getLogsSentSuccessCount() {
        return logsSentSuccessCount;
    }

    /**
     * 获取完成 flush 任务总轮数
     *
     * @return 执行 flush 逻辑的累计总轮数
     */
    public long getFlushRoundCount() {
        return flushRoundCount;
    }

    /**
     * 获取每批发送的日志条数阈值
     *
     * @return 每批发送的日志条数阈值
     */
    public long getConfigBatchSize() {
        return configBatchSize;
    }

    /**
     * 获取基础发送间隔（毫秒）
     *
     * @return 基础发送间隔毫秒数
     */
    public long getConfigBaseInterval() {
        return configBaseInterval;
    }

    /**
     * 获取最大重试间隔（毫秒）
     *
     * @return 最大重试间隔毫秒数
     */
    public long getConfigMaxRetryInterval() {
        return configMaxRetryInterval;
    }

    /**
     * 获取退避因子
     *
     * @return 退避因子
     */
    public double getConfigDecayFactor() {
        return configDecayFactor;
    }

    /**
     * 获取单请求最大字节数
     *
     * @return 单请求允许的最大字节数
     */
    public long getConfigMaxSizePerReq() {
        return configMaxSizePerReq;
    }

    /**
     * 获取单轮最大日志条数
     *
     * @return 单轮允许处理的最大日志条数
     */
    public long getConfigMaxLogCntOneRound() {
        return configMaxLogCntOneRound;
    }

    /**
     * 获取单条日志最大字节数
     *
     * @return 单条日志允许的最大字节数
     */
    public long getConfigMaxSizePerLog() {
        return configMaxSizePerLog;
    }

    /**
     * 获取队列最大内存容量
     *
     * @return 队列最大内存容量
     */
    public long getConfigMaxQueueMemSize() {
        return configMaxQueueMemSize;
    }

    /**
     * 返回相关成员对应内容的信息
     *
     * @return 包含所有统计与配置信息的字符串
     */
    @Override
    public String toString() {
        // Fields are printed in the same order as the constructor parameters; keep the two in step
        // when adding a field so the output stays easy to match against the constructor.
        return "RemoteLoggerStats{" +
                "currentQueueSize=" + currentQueueSize +
                ", discardCount=" + discardCount +
                ", retryCount=" + retryCount +
                ", currentRetryInterval=" + currentRetryInterval +
                ", httpRequestSuccessCount=" + httpRequestSuccessCount +
                ", httpRequestFailureCount=" + httpRequestFailureCount +
                ", logsSentSuccessCount=" + logsSentSuccessCount +
                ", flushRoundCount=" + flushRoundCount +
                ", configBatchSize=" + configBatchSize +
                ", configBaseInterval=" + configBaseInterval +
                ", configMaxRetryInterval=" + configMaxRetryInterval +
                ", configDecayFactor=" + configDecayFactor +
                ", configMaxSizePerReq=" + configMaxSizePerReq +
                ", configMaxLogCntOneRound=" + configMaxLogCntOneRound +
                ", configMaxSizePerLog=" + configMaxSizePerLog +
                ", configMaxQueueMemSize=" + configMaxQueueMemSize +
                '}';
    }
}
