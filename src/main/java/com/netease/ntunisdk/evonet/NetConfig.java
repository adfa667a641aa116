package com.netease.ntunisdk.evonet;

/**
 * HTTP请求配置类
 * 用于配置网络请求的各种参数，包括超时时间、重试次数、缓存策略等
 */
public class NetConfig {
    
    // 超时配置
    public int connection_timeout = 0;  // 连接超时时间
    public int socket_timeout = 0;      // Socket读取超时时间
    
    // 缓存配置
    public boolean useCache = false;              // 是否启用缓存
    
    // 队列配置
    public String queueName = "UniSDK";  // 队列名称：PAY, LOG, UniSDK等
    
    // 重试配置
    public int leftRetryTimes = 0;       // 剩余重试次数
    
    /**
     * 构造函数：创建默认配置
     * 默认配置为：
     * - 不缓存 (useCache = false)
     * - 无重试 (leftRetryTimes = 0)
     */
    public NetConfig() {
        // 默认不缓存，不重试
    }
    
    /**
     * 构造函数：设置超时时间
     * @param connectTimeout 连接超时时间
     * @param socketTimeout Socket读取超时时间
     */
    public NetConfig(int connectTimeout, int socketTimeout) {
        this.connection_timeout = connectTimeout;
        this.socket_timeout = socketTimeout;
    }
    
    /**
     * 设置是否跟随请求重定向
     */
    private boolean followRedirects = true;  // 默认跟随
    
    public NetConfig setFollowRedirects(boolean follow) {
        this.followRedirects = follow;
        return this;
    }
    
    public boolean isFollowRedirects() {
        return followRedirects;
    }
    
    /**
     * 获取默认配置实例
     * @return 默认配置
     */
    public static NetConfig getDefault() {
        return new NetConfig();
    }
    
    /**
     * 设置缓存模式
     * @param mode CACHE_MODE_NONE, CACHE_MODE_MEMORY, 或 CACHE_MODE_FILE
     * @return this 支持链式调用
     */
    public NetConfig setCacheMode(int mode) {
        this.cacheMode = mode;
        return this;
    }
    
    public int getCacheMode() {
        return cacheMode;
    }
    
    /**
     * 设置队列名称
     * @param queueName 队列名称：PAY, LOG, UniSDK等
     * @return this 支持链式调用
     */
    public NetConfig setQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }
    
    /**
     * 设置重试次数
     * @param retryTimes 重试次数
     * @return this 支持链式调用
     */
    public NetConfig setRetryTimes(int retryTimes) {
        this.leftRetryTimes = retryTimes;
        return this;
    }
    
    /**
     * 缓存模式常量
     */
    public static final int CACHE_MODE_NONE = 0;    // 不缓存请求
    public static final int CACHE_MODE_MEMORY = 1;  // 内存队列缓存
    public static final int CACHE_MODE_FILE = 2;    // 文件持久化缓存
    
    /**
     * 内部字段：缓存模式
     */
    int cacheMode = CACHE_MODE_NONE;  // 默认不缓存
    
}
