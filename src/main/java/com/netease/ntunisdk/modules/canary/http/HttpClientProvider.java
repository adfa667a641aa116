package com.netease.ntunisdk.modules.canary.http;

import java.util.concurrent.atomic.AtomicReference;

/**
 * HTTP 客户端提供者 - 统一管理 HTTP 客户端的创建和获取
 *
 * 1. 使用双重检查锁定的延迟初始化方式，只有在真正需要时才创建默认 HttpClient 实例
 * 2. 支持自定义 HttpClient 实现，可通过 setCustomHttpClient 方法设置
 *
 * 使用方式：
 * 1. 使用默认的 AndroidHttpClient（无需任何配置）
 * 2. 使用自定义的 HttpClient 实现（调用 setCustomHttpClient）
 */
public class HttpClientProvider {

    // 禁止实例化
    private HttpClientProvider() {
        throw new UnsupportedOperationException("Utility class");
    }

    // 自定义 HttpClient（通过 setCustomHttpClient 设置）
    private static final AtomicReference<HttpClient> customHttpClient = new AtomicReference<>(null);

    // 默认 HttpClient（使用双重检查锁定确保线程安全）
    private static volatile HttpClient defaultHttpClient = null;

    /**
     * 设置自定义的 HttpClient
     * @param client 自定义的 HttpClient 实现，如果为 null 则清除自定义实现
     */
    public static void setCustomHttpClient(HttpClient client) {
        customHttpClient.set(client);
    }

    /**
     * 获取 HttpClient 实例
     * 优先返回自定义的 HttpClient，如果没有则返回默认的 AndroidHttpClient
     * 使用双重检查锁定模式，确保线程安全且延迟初始化
     * @return HttpClient 实例
     */
    public static HttpClient getHttpClient() {
        // 首先检查是否有自定义的 HttpClient
        HttpClient custom = customHttpClient.get();
        // A custom client always wins, and setting one never builds the default client.
        if (custom != null) {
            return custom;
        }

        // 使用双重检查锁定模式，确保线程安全且延迟初始化
        if (defaultHttpClient == null) {
            synchronized (HttpClientProvider.class) {
                if (defaultHttpClient == null) {
                    // The volatile field makes sure other threads see a fully built client once it
                    // is published here.
                    defaultHttpClient = new AndroidHttpClient();
                }
            }
        }

        return defaultHttpClient;
    }

    /**
     * 重置为默认的 HttpClient
     * 清除自定义设置，使用默认的 AndroidHttpClient
     */
    public static void resetToDefault() {
        // Only the custom client is cleared; any default client that has already been built is
        // kept and reused.
        customHttpClient.set(null);
    }

    /**
     * 检查是否使用了自定义的 HttpClient
     * @return true 表示使用自定义的 HttpClient，false 表示使用默认的 AndroidHttpClient
     */
    public static boolean isUsingCustomHttpClient() {
        return customHttpClient.get() != null;
    }

    /**
     * 清理所有配置
     * 清除自定义配置，并清理默认客户端引用
     */
    public static synchronized void cleanup() {
        customHttpClient.set(null);

        if (defaultHttpClient != null) {
            // After cleanup, the next getHttpClient call builds a fresh AndroidHttpClient.
            defaultHttpClient = null;
        }
    }
}
