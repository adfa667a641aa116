/*
 * Carries the settings a RemoteLogger passes to its native side: five string fields and eight
 * numeric ones. Strings start empty and numbers start at -1, the same value RemoteLogger uses as
 * its unset marker. fromJson fills only the numeric values from a JSON object, and the chained
 * setters add the strings afterward, as ClientLogger and DRPFLogger do. Every setter returns the
 * same object so calls can be chained.
 */
package com.netease.ntunisdk.spdloglib;

import org.json.JSONObject;

/**
 * 远程日志配置信息
 * 包含服务器配置、认证信息和运行时配置
 */
public class RemoteLogConfig {
    /**
     * None of these five strings are read by fromJson; they come only from the constructor or the
     * setters.
     */
    private String serverUrl;                   // 服务器地址
    private String authKey;                     // 认证密钥
    private String gameId;                      // 游戏ID
    private String globalHeaders;               // 全局请求头
    private String globalPayload;               // 全局载荷

    // 运行时配置
    private long batchSize;
    /**
     * ClientLogger and DRPFLogger multiply this by 1000 to get the period passed to setFlushEvery.
     */
    private long baseInterval;
    private long maxRetryInterval;
    /**
     * The only fractional setting, read with optDouble, so a value such as 1.5 is kept as given.
     */
    private double decayFactor;
    private long maxSizePerReq;
    private long maxLogCntOneRound;
    private long maxSizePerLog;
    private long maxQueueMemSize;

    /**
     * 无参构造函数
     */
    public RemoteLogConfig() {
        // Every getter returns a non-null string, or -1 for a number, until a value is set.
        this.serverUrl = "";
        this.authKey = "";
        this.gameId = "";
        this.globalHeaders = "";
        this.globalPayload = "";
        this.batchSize = -1;
        this.baseInterval = -1;
        this.maxRetryInterval = -1;
        this.decayFactor = -1;
        this.maxSizePerReq = -1;
        this.maxLogCntOneRound = -1;
        this.maxSizePerLog = -1;
        this.maxQueueMemSize = -1;
    }

    /**
     * 构造函数（仅需服务器地址即可）
     * @param serverUrl 服务器地址
     */
    public RemoteLogConfig(String serverUrl) {
        // this() runs first so every other field gets its default before the URL is stored; a null
        // URL becomes "".
        this();
        this.serverUrl = (serverUrl != null) ? serverUrl : "";
    }

    /**
     * 从 JSONObject 创建配置对象，缺失字段为 -1（未设置）
     * @param config JSON 配置对象（可为 null）
     */
    public static RemoteLogConfig fromJson(JSONObject config) {
        RemoteLogConfig cfg = new RemoteLogConfig();
        // A null object yields the all-default config, identical to new RemoteLogConfig().
        if (config == null) {
            return cfg;
        }
        // optLong returns -1 for a missing key or a value that cannot be read as a number; a
        // numeric string such as "20" gives 20, and a fraction such as 2.9 is cut to 2.
        cfg.batchSize = config.optLong(Consts.KEY_BATCH_SIZE, -1);
        cfg.baseInterval = config.optLong(Consts.KEY_BASE_INTERVAL, -1);
        cfg.maxRetryInterval = config.optLong(Consts.KEY_MAX_RETRY_INTERVAL, -1);
        // Same fallback as the long fields: a missing or non-numeric decay_factor becomes -1.
        cfg.decayFactor = config.optDouble(Consts.KEY_DECAY_FACTOR, -1);
        cfg.maxSizePerReq = config.optLong(Consts.KEY_MAX_SIZE_PER_REQ, -1);
        cfg.maxLogCntOneRound = config.optLong(Consts.KEY_MAX_LOG_CNT_ONE_ROUND, -1);
        cfg.maxSizePerLog = config.optLong(Consts.KEY_MAX_SIZE_PER_LOG, -1);
        cfg.maxQueueMemSize = config.optLong(Consts.KEY_MAX_QUEUE_MEM_SIZE, -1);
        return cfg;
    }

    // ==================== Getters and Setters ====================

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Each string setter maps null to "", so the string getters never return null.
     */
    public RemoteLogConfig setServerUrl(String serverUrl) {
        this.serverUrl = (serverUrl != null) ? serverUrl : "";
        return this;
    }

    public String getAuthKey() {
        return authKey;
    }

    public RemoteLogConfig setAuthKey(String authKey) {
        this.authKey = (authKey != null) ? authKey : "";
        return this;
    }

    public String getGameId() {
        return gameId;
    }

    public RemoteLogConfig setGameId(String gameId) {
        this.gameId = (gameId != null) ? gameId : "";
        return this;
    }

    public String getGlobalHeaders() {
        return globalHeaders;
    }

    public RemoteLogConfig setGlobalHeaders(String globalHeaders) {
        this.globalHeaders = (globalHeaders != null) ? globalHeaders : "";
        return this;
    }

    public String getGlobalPayload() {
        return globalPayload;
    }

    public RemoteLogConfig setGlobalPayload(String globalPayload) {
        this.globalPayload = (globalPayload != null) ? globalPayload : "";
        return this;
    }

    public long getBatchSize() {
        return batchSize;
    }

    /**
     * Numeric setters store the value as given, so passing -1 restores the unset marker.
     */
    public RemoteLogConfig setBatchSize(long batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public long getBaseInterval() {
        return baseInterval;
    }

    public RemoteLogConfig setBaseInterval(long baseInterval) {
        this.baseInterval = baseInterval;
        return this;
    }

    public long getMaxRetryInterval() {
        return maxRetryInterval;
    }

    public RemoteLogConfig setMaxRetryInterval(long maxRetryInterval) {
        this.maxRetryInterval = maxRetryInterval;
        return this;
    }

    public double getDecayFactor() {
        return decayFactor;
    }

    public RemoteLogConfig setDecayFactor(double decayFactor) {
        this.decayFactor = decayFactor;
        return this;
    }

    public long getMaxSizePerReq() {
        return maxSizePerReq;
    }

    public RemoteLogConfig setMaxSizePerReq(long maxSizePerReq) {
        this.maxSizePerReq = maxSizePerReq;
        return this;
    }

    public long getMaxLogCntOneRound() {
        return maxLogCntOneRound;
    }

    public RemoteLogConfig setMaxLogCntOneRound(long maxLogCntOneRound) {
        this.maxLogCntOneRound = maxLogCntOneRound;
        return this;
    }

    public long getMaxSizePerLog() {
        return maxSizePerLog;
    }

    public RemoteLogConfig setMaxSizePerLog(long maxSizePerLog) {
        this.maxSizePerLog = maxSizePerLog;
        return this;
    }

    public long getMaxQueueMemSize() {
        return maxQueueMemSize;
    }

    public RemoteLogConfig setMaxQueueMemSize(long maxQueueMemSize) {
        this.maxQueueMemSize = maxQueueMemSize;
        return this;
    }

    /**
     * Lists every field in declaration order with strings in single quotes; an unset number prints
     * as -1, e.g. batchSize=-1.
     */
    @Override
    public String toString() {
        return "RemoteLogConfig{" +
                "serverUrl='" + serverUrl + '\'' +
                ", authKey='" + authKey + '\'' +
                ", gameId='" + gameId + '\'' +
                ", globalHeaders='" + globalHeaders + '\'' +
                ", globalPayload='" + globalPayload + '\'' +
                ", batchSize=" + batchSize +
                ", baseInterval=" + baseInterval +
                ", maxRetryInterval=" + maxRetryInterval +
                ", decayFactor=" + decayFactor +
                ", maxSizePerReq=" + maxSizePerReq +
                ", maxLogCntOneRound=" + maxLogCntOneRound +
                ", maxSizePerLog=" + maxSizePerLog +
                ", maxQueueMemSize=" + maxQueueMemSize +
                '}';
    }
}
