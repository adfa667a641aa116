package com.netease.ntunisdk.evonet;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.clientlog.ClientLog;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.ntunisdk.evonet.core.SDKContext;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;

import java.io.File;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * 通用网络请求队列类
 * <p>
 * 提供异步、可靠的 HTTP 请求发送机制，支持请求缓存、重发队列和延迟任务管理。
 * 采用单例模式管理不同的请求队列（PAY、UniSDK 和 LOG）。
 *
 * <p><b>使用示例 - 基本 HTTP 请求：</b>
 * <pre>
 * {@code
 * // 获取队列实例
 * CommonNetQueue queue = CommonNetQueue.getInstance(CommonNetQueue.HTTPQUEUE_COMMON);
 *
 * // 发送 GET 请求
 * queue.get("https://api.example.com/data", false, null);
 *
 * // 发送 POST 请求（JSON）
 * queue.post("https://api.example.com/submit", "{\"key\":\"value\"}", true, null);
 *
 * // 发送 POST 请求（表单）
 * Map<String, String> params = new HashMap<>();
 * params.put("param1", "value1");
 * queue.post("https://api.example.com/submit", params, true, null);
 * }
 * </pre>
 *
 * <p><b>使用示例 - 请求队列（自动重试）：</b>
 * <pre>
 * {@code
 * CommonNetQueue queue = CommonNetQueue.getInstance(CommonNetQueue.HTTPQUEUE_COMMON);
 *
 * // 添加到队列（支持自动重试）
 * queue.addItem(queueItem);
 *
 * // 检查并重发失败的请求
 * queue.checkResend(null);
 * }
 * </pre>
 *
 * <p><b>使用示例 - 文件上传：</b>
 * <pre>
 * {@code
 * CommonNetQueue queue = CommonNetQueue.getInstance(CommonNetQueue.HTTPQUEUE_COMMON);
 *
 * File file = new File("/path/to/file.log");
 * Map<String, String> params = new HashMap<>();
 * queue.upload("https://upload.example.com", file, "file", params, null, false,
 *     (writtenLength, total) -> {
 *         float progress = (float) writtenLength / total;
 *         Logger.d(TAG, "Upload progress: " + progress * 100 + "%");
 *     }
 * );
 * }
 * </pre>
 *
 * <p><b>使用示例 - 延迟重试：</b>
 * <pre>
 * {@code
 * // 添加到延迟队列（稍后重试）
 * queue.addItemDelay(queueItem, "tag_name");
 *
 * // 使用指定 URL 重试延迟队列中的请求
 * queue.checkResendDelay("https://new-url.example", "tag_name",
 *     item -> {
 *         item.url = "https://new-url.example";
 *         return null;
 *     }
 * );
 * }
 * </pre>
 */
public class CommonNetQueue {

    //--------------------------- 常量 ---------------------------//
    /** PAY 队列常量 */
    public static final String HTTPQUEUE_PAY = "PAY";
    /** 默认通用请求队列（UniSDK） */
    public static final String HTTPQUEUE_COMMON = "UniSDK";
    /** LOG 日志上传队列 */
    public static final String HTTPQUEUE_LOG = "LOG";

    /** 允许的合法队列名称列表 */
    static final String[] ALLOWED_QUEUES = {
            HTTPQUEUE_PAY, HTTPQUEUE_COMMON, HTTPQUEUE_LOG
    };

    //--------------------------- 静态字段 ---------------------------//
    /**
     * 队列实例映射表（名称 -> 实例）
     */
    private static Map<String, CommonNetQueue> s_instances = new TreeMap<>();

    //--------------------------- 实例字段 ---------------------------//
    /** NetQueue 日志标识 */
    private String TAG = "UniSDK HTTPQ_";
    /** 当前队列名称 */
    private String m_name;
    /** HTTP 回调接口 */
    private HTTPCallback m_callback;
    /** 队列缓存管理对象 */
    private CommonNetQueueCache cache;
    /** 网络任务执行器 */
    private CommonNetTask netTask;
    /** 初始化状态标志（volatile 保证多线程可见性） */
    private volatile boolean isInitialized = false;

    //--------------------------- 单例获取与清理 ---------------------------//

    /**
     * 获取队列单例实例
     * <p>
     * 方法为 synchronized，线程安全。
     *
     * @param name 队列名称（必须为 PAY、UniSDK、LOG）
     * @return 队列实例
     */
    public static synchronized CommonNetQueue getInstance(String name) {
        // 验证队列名称
        if (!isValidQueueName(name)) {
            Logger.i("Invalid queue name: " + name + ". Must be one of: PAY, UniSDK, LOG");
            // Any name outside ALLOWED_QUEUES, including null, falls back to UniSDK. Such callers
            // therefore share the UniSDK instance.
            name = HTTPQUEUE_COMMON; // 使用默认队列
            Logger.i("Use default queue: " + name);
        }

        // One instance per valid name lives until clear(). Repeated calls with the same name
        // return the same object.
        CommonNetQueue ins = s_instances.get(name);
        if (ins == null) {
            ins = new CommonNetQueue(name);
            s_instances.put(name, ins);
        }
        return ins;
    }

    /**
     * 清理所有队列实例
     * <p>
     * 清空实例映射表
     */
    public static void clear() {
        // clear() only drops the map entries. Existing instances, their netTask and their cache
        // are left untouched.
        if (s_instances != null) {
            s_instances.clear();
        }
    }

    /**
     * 私有构造函数
     *
     * @param queueName 队列名称
     */
    private CommonNetQueue(String queueName) {
        // 设置日志标识
        TAG = TAG + queueName;

        // 验证队列名称（只允许 PAY、UniSDK、LOG）
        if (!isValidQueueName(queueName)) {
            Logger.i("Invalid queue name: " + queueName + ". Must be one of: PAY, UniSDK, LOG");
            this.m_name = HTTPQUEUE_COMMON; // 使用默认队列
            Logger.i("Use default queue: " + queueName);
        } else {
            this.m_name = queueName;
        }

        // 获取对应的 CommonNetTask 实例
        this.netTask = CommonNetTask.getInstance(m_name);
    }

    /**
     * 验证队列名称是否合法
     *
     * @param name 队列名称
     * @return 是否为合法的队列名称
     */
    static boolean isValidQueueName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (String allowed : ALLOWED_QUEUES) {
            if (allowed.equals(name)) {
                return true;
            }
        }
        return false;
    }

    //--------------------------- 初始化与状态 ---------------------------//

    /**
     * 初始化队列
     * <p>
     * 设置上下文、创建缓存，必须在添加请求之前调用。
     * <p>
     * <b>防重机制：</b>
     * 使用 isInitialized 标志防止重复初始化，避免：
     * 1. context/cache 被意外修改
     * 2. HttpDNS SDK 被重复初始化
     * <p>
     * <b>注意：</b>
     * isInitialized 由 volatile 修饰，保证多线程可见性
     *
     * @param ctx      应用上下文
     * @param callback HTTP 回调处理器
     */
    public synchronized void init(Context ctx, HTTPCallback callback) {
        Logger.i(TAG, "init, ctx=" + ctx + ", isInitialized=" + isInitialized);

        // 验证上下文
        if (ctx == null) {
            Logger.w(TAG, "init: context is null, skip initialization");
            return;
        }

        // 防重检查：已初始化则跳过
        if (isInitialized) {
            Logger.d(TAG, "init: already initialized, skip duplicate initialization (callback will not be updated)");
            return;
        }

        // 执行初始化
        m_callback = callback;
        // SDKContext is process-wide, so the context set by whichever queue initializes first is
        // the one every queue sees.
        SDKContext.getInstance().setContext(ctx);
        cache = new CommonNetQueueCache(ctx, m_name);

        // 初始化 HttpDNS（只有在启用时才初始化）
        if (Utils.isSupportHttpDns()) {
            // HttpDNS is initialized at most once per queue instance, guarded by isInitialized.
            // Each queue that initializes still calls it.
            HttpDNSProxy.getInstance().init(ctx);
        }

        // 标记为已初始化
        isInitialized = true;
        Logger.i(TAG, "init: initialization completed");
    }

    /**
     * 查询初始化状态
     * <p>
     * 检查 init() 是否已成功执行。
     *
     * @return true 表示已初始化，false 表示未初始化
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * 重置初始化状态
     * <p>
     * 重置 isInitialized 和 cache，允许重新初始化。
     * <p>
     * 注意：
     * - 重置后需重新调用 init() 才能使用队列
     */
    void resetInitState() {
        // After reset, cache is null, so send, handleResponse and addItemDelay skip persistence
        // until init runs again.
        isInitialized = false;
        cache = null;
    }

//--------------------------- 关闭与重发 ---------------------------//

    /**
     * 关闭队列并清理资源
     * <p>
     * 保存未执行的请求到重试队列，清理资源。
     */
    public synchronized void close() {
        Logger.i(TAG, "close");

        try {
            // 收集队列中未执行的请求 ID
            String ids = collectPendingRequestIds();

            // Pending ids are written as one comma-separated batch. With no cache they are lost
            // when the task queue is cleared below.
            if (!TextUtils.isEmpty(ids) && cache != null) {
                cache.addToResendQueueBatch(ids);
            }

            // 清空任务队列
            if (netTask != null) {
                netTask.clearQueue();
                // After shutdown, isTaskAvailable is expected to fail for this queue's netTask.
                // The queue is not reopened by close().
                netTask.shutdown();
            }
        } catch (Exception e) {
            Logger.e(TAG, "close exception: " + e.getMessage());
        }
    }

    /**
     * 检查并执行待重发队列中的请求
     * <p>
     * 从缓存的重发列表中恢复请求并重新提交。
     *
     * @param proxy 请求转换代理接口（可选，用于在执行前修改 QueueItem）
     */
    public synchronized void checkResend(Proxy<Void, QueueItem> proxy) {
        Logger.i(TAG, "checkResend");

        // 验证任务队列可用性
        if (!isTaskAvailable()) {
            return;
        }

        // 异步执行重发请求
        netTask.execute(() -> processResendQueue(false, null, null, proxy));
    }

    /**
     * 检查并执行延迟队列中的请求
     * <p>
     * 从指定标签的延迟列表中恢复请求并修改 URL 后重发。
     *
     * @param url 新的请求 URL（用于修改请求目标地址）
     * @param delayTaskTag 延迟任务标签，标识特定组的延迟任务
     * @param proxy 请求转换代理接口（可选）
     */
    public synchronized void checkResendDelay(String url, String delayTaskTag, Proxy<Void, QueueItem> proxy) {
        Logger.i(TAG, "checkResendDelay, tag=" + delayTaskTag);

        // 验证任务队列可用性
        if (!isTaskAvailable()) {
            return;
        }

        // 异步执行延迟重发请求
        netTask.execute(() -> processResendQueue(true, delayTaskTag, url, proxy));
    }

//--------------------------- 请求提交方法 ---------------------------//

    /**
     * 提交 POST 请求（JSON 格式）
     *
     * @param url 请求 URL
     * @param bodyStr 请求体 JSON 字符串
     * @param sync true 为同步请求，false 为异步请求
     * @param headers HTTP 请求头，可为 null
     */
    public void post(String url, String bodyStr, Boolean sync, Map<String, String> headers) {
        Logger.i(TAG, String.format("post, url=%s, bodyStr=%s", url, bodyStr));

        QueueItem item = NewQueueItem();
        item.method = NetMethod.POST;
        item.url = url;
        item.setBody(bodyStr);
        item.bSync = sync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * 提交 POST 请求（表单格式）
     *
     * @param url 请求 URL
     * @param bodyPairs 请求参数键值对
     * @param sync true 为同步请求，false 为异步请求
     * @param headers HTTP 请求头，可为 null
     */
    public void post(String url, Map<String, String> bodyPairs, Boolean sync, Map<String, String> headers) {
        Logger.i(TAG, String.format("post, url=%s, bodyPairs=%s", url, bodyPairs));

        QueueItem item = NewQueueItem();
        item.method = NetMethod.POST;
        item.url = url;
        item.setBody(bodyPairs);
        item.bSync = sync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * 提交 GET 请求
     *
     * @param url 请求 URL
     * @param sync true 为同步请求，false 为异步请求
     * @param headers HTTP 请求头，可为 null
     */
    public void get(String url, Boolean sync, Map<String, String> headers) {
        Logger.i(TAG, "get, url=" + url);

        QueueItem item = NewQueueItem();
        item.method = NetMethod.GET;
        item.url = url;
        item.bSync = sync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * 提交 GET 请求（带参数）
     *
     * @param url 请求 URL（参数会自动追加到 URL 后）
     * @param params 请求参数键值对
     * @param sync true 为同步请求，false 为异步请求
     * @param headers HTTP 请求头，可为 null
     */
    public void get(String url, Map<String, String> params, Boolean sync, Map<String, String> headers) {
        Logger.i(TAG, String.format("get, url=%s, params=%s", url, params));

        QueueItem item = NewQueueItem();
        item.method = NetMethod.GET;

        // 构建带参数的 URL
        if (url.indexOf('?') < 0) {
            url += "?";
        } else if (!url.endsWith("&") && !url.endsWith("?")) {
            url += "&";
        }

        item.url = url + Utils.createLinkString(params, true, true);
        item.bSync = sync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * 添加请求项到执行队列
     *
     * @param item QueueItem 请求项
     */
    public synchronized void addItem(QueueItem item) {
        Logger.d(TAG, "addItem, item=" + item);

        // 验证任务队列可用性
        if (!isTaskAvailable()) {
            Logger.e(TAG, "NetTask is not available");
            return;
        }

        // 提交到任务队列
        try {
            netTask.execute(new QueueItemRunnable(item));
        } catch (Exception e) {
            Logger.e(TAG, "NetTask.execute exception: " + e.getMessage());
        }
    }

    /**
     * 添加请求到延迟队列
     * <p>
     * 将请求保存到缓存并添加到指定标签的延迟列表，稍后可通过 checkResendDelay 重试。
     *
     * @param item            QueueItem 请求项
     * @param delayTaskTag    延迟任务标签
     */
    public synchronized void addItemDelay(QueueItem item, String delayTaskTag) {
        Logger.d(TAG, "addItemDelay, item=" + item);

        // 验证缓存是否初始化
        if (cache == null) {
            // Without init there is no cache, so the delayed item is dropped, not kept in memory.
            Logger.w(TAG, "cache is null, skip addItemDelay");
            return;
        }

        // 保存请求项
        cache.saveItem(item);

        // 添加到延迟队列
        cache.addToDelayQueue(item.id, delayTaskTag);
    }

    /**
     * 提交通用 HTTP 请求
     *
     * @param method HTTP 方法（GET、POST、PUT、DELETE 等）
     * @param url 请求 URL
     * @param bodyPairs 请求参数键值对
     * @param sync true 为同步请求，false 为异步请求
     * @param headers HTTP 请求头，可为 null
     */
    public void http(String method, String url, Map<String, String> bodyPairs, Boolean sync, Map<String, String> headers) {
        Logger.i(TAG, String.format("%s, url=%s, bodyPairs=%s", method, url, bodyPairs));

        QueueItem item = NewQueueItem();
        // The method string is mapped through NetMethod.fromString. If that yields null,
        // executeHttpRequest returns an error response instead of sending.
        item.method = NetMethod.fromString(method);
        item.url = url;
        item.setBody(bodyPairs);
        item.bSync = sync;
        item.setHeaders(headers);

        addItem(item);
    }

    /**
     * 上传文件（表单格式）
     *
     * @param url 上传 URL
     * @param file 要上传的文件对象
     * @param fileParamName 文件表单参数名
     * @param params 其他表单参数
     * @param headers HTTP 请求头，可为 null
     * @param sync true 为同步请求，false 为异步请求
     * @param callback 上传进度回调，可为 null
     */
    public void upload(String url, File file, String fileParamName, Map<String, String> params,
                      Map<String, String> headers, Boolean sync, UploadProgressCallback callback) {
        Logger.i(TAG, String.format("upload, url=%s, file=%s",
                url, file != null ? file.getName() : "null"));

        // 验证任务队列可用性
        if (!isTaskAvailable()) {
            Logger.e(TAG, "NetTask is not available");
            return;
        }

        Runnable runnable = () -> {
            Response resp = CommonNet.getInstance().upload(url, headers, file, fileParamName,
                    params, NetConfig.getDefault(), callback);

            // Upload results go to the queue callback with a null transParam, and its return value
            // is ignored. Uploads are not cached or retried, and the sync flag is not used.
            SDKContext.getInstance().postUIRunnable(() -> {
                if (m_callback != null) {
                    m_callback.processResult(resp, null);
                }
            });
        };

        try {
            netTask.execute(runnable);
        } catch (Exception e) {
            Logger.e(TAG, "NetTask.execute upload exception: " + e.getMessage());
        }
    }

    /**
     * 上传二进制文件
     *
     * @param url 上传 URL
     * @param file 要上传的文件对象
     * @param fileParamName 文件表单参数名
     * @param headers HTTP 请求头，可为 null
     * @param sync true 为同步请求，false 为异步请求
     * @param callback 上传进度回调，可为 null
     */
    public void uploadBinary(String url, File file, String fileParamName, Map<String, String> headers,
                            Boolean sync, UploadProgressCallback callback) {
        Logger.i(TAG, String.format("uploadBinary, url=%s, file=%s",
                url, file != null ? file.getName() : "null"));

        // 验证任务队列可用性
        if (!isTaskAvailable()) {
            Logger.e(TAG, "NetTask is not available");
            return;
        }

        Runnable runnable = () -> {
            Response resp = CommonNet.getInstance().uploadBinary(url, headers, file, fileParamName,
                    NetConfig.getDefault(), callback);

            // As with upload, the binary upload result is delivered once on the UI thread and is
            // never queued for resend.
            SDKContext.getInstance().postUIRunnable(() -> {
                if (m_callback != null) {
                    m_callback.processResult(resp, null);
                }
            });
        };

        try {
            netTask.execute(runnable);
        } catch (Exception e) {
            Logger.e(TAG, "NetTask.execute uploadBinary exception: " + e.getMessage());
        }
    }

    /**
     * 在当前线程检查并执行待重发队列中的请求
     *
     * @param proxy 请求转换代理接口（可选）
     */
    public synchronized void checkResendByThread(Proxy<Void, QueueItem> proxy) {
        processResendQueue(false, null, null, proxy);
    }

    /**
     * 创建新的 QueueItem 实例
     *
     * @return 新的 QueueItem 实例
     */
    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    //--------------------------- 内部方法 ---------------------------//

    /**
     * 处理待重发队列中的请求
     * <p>
     * 从缓存中恢复请求项，重新提交到任务队列。
     *
     * @param isDelayTask true 为延迟任务，false 为普通重发
     * @param taskTag 延迟任务标签（普通重发时为 null）
     * @param url 新的请求 URL（可为 null）
     * @param proxy 请求转换代理接口（可为 null）
     */
    private void processResendQueue(boolean isDelayTask, String taskTag, String url,
                                   Proxy<Void, QueueItem> proxy) {
        // 验证缓存是否初始化
        if (cache == null) {
            Logger.w(TAG, "cache is null");
            return;
        }

        // 获取待执行的项目 ID 列表
        List<String> itemIds = isDelayTask ?
                cache.getDelayQueue(taskTag) :
                cache.getResendQueue();

        // 清空对应的缓冲队列
        if (isDelayTask) {
            cache.clearDelayQueue(taskTag);
        } else {
            cache.clearResendQueue();
        }

        // 逐项处理
        for (String itemId : itemIds) {
            // 从缓存恢复请求项
            QueueItem item = cache.restoreItem(itemId);
            // Ids whose stored item cannot be restored are dropped here. They were already removed
            // from the queue above, so they are not retried again.
            if (item == null) {
                continue; // 跳过无效项
            }

            // 任务队列不可用时放回对应队列，留待下次重发
            if (!isTaskAvailable()) {
                if (isDelayTask) {
                    cache.addToDelayQueue(itemId, taskTag);
                } else {
                    cache.addToResendQueue(itemId);
                }
                continue;
            }

            // 如果指定了新 URL，则更新
            if (!TextUtils.isEmpty(url)) {
                item.url = url;
            }

            // 通过 proxy 转换项
            if (proxy != null) {
                proxy.exec(item);
            }

            // 提交到任务队列
            addItem(item);
        }
    }

    /**
     * 收集队列中未执行的请求 ID
     *
     * @return 逗号分隔的请求 ID 列表
     */
    private String collectPendingRequestIds() {
        if (netTask == null || netTask.isQueueEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        Iterator<Runnable> iterator = netTask.getQueueIterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                // Only queued QueueItemRunnable tasks carry an item id; other runnables are skipped.
                Runnable next = iterator.next();
                if (!(next instanceof QueueItemRunnable)) {
                    continue;
                }
                QueueItemRunnable task = (QueueItemRunnable) next;
                QueueItem item = task.mItem;
                if (cache != null) {
                    cache.saveItem(item);
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(item.id);
            }
        }

        return sb.toString();
    }

    /**
     * 验证任务队列是否可用
     *
     * @return true 为可用，false 为不可用
     */
    private boolean isTaskAvailable() {
        // 验证 Context
        if (SDKContext.getInstance().getContext() == null) {
            Logger.w(TAG, "context is null");
            return false;
        }

        // 验证 NetTask
        if (netTask == null || !netTask.isAvailable()) {
            Logger.w(TAG, "NetTask is not available");
            return false;
        }

        // 验证队列容量（避免队列溢出）
        if (netTask.getQueueSize() > 256) {
            Logger.w(TAG, "Task queue is full");
            return false;
        }

        return true;
    }

    //--------------------------- 预留接口 ---------------------------//

    /**
     * 网络连接回调
     * <p>
     * 当前为空实现
     */
    public void onNetworkConnected() {
    }

    /**
     * 设置队列容量
     * <p>
     * 当前为空实现
     *
     * @param capacity 容量值
     */
    public void setCapacity(int capacity) {
    }

    //--------------------------- 内部类 ---------------------------//

    /**
     * QueueItemRunnable - 请求执行任务的 Runnable 包装类
     * <p>
     * 用于将 QueueItem 包装为可在线程池中执行的 Runnable。
     */
    class QueueItemRunnable implements Runnable {
        public QueueItem mItem;

        public QueueItemRunnable(QueueItem mItem) {
            this.mItem = mItem;
        }

        @Override
        public void run() {
            send(mItem);
        }
    }

    /**
     * 执行并发送请求
     * <p>
     * 保存请求、执行 HTTP 操作，并在 UI 线程处理响应。
     *
     * @param item QueueItem 请求项
     */
    private void send(QueueItem item) {
        Logger.d(TAG, "send itemId: " + item.id);

        // 保存请求到缓存
        if (cache != null) {
            cache.saveItem(item);
        }

        // 执行 HTTP 请求
        Response response = executeHttpRequest(item);

        // 在 UI 线程处理响应
        SDKContext.getInstance().postUIRunnable(new Runnable() {
            @Override
            public void run() {
                handleResponse(item, response);
            }
        });
    }

    /**
     * 执行真实的 HTTP 请求
     * <p>
     * 重试次数由 item.leftRetry 传给 NetConfig。
     * 边界验证：method 为 null 时直接返回错误响应。
     *
     * @param item QueueItem 请求项
     * @return Response 响应对象
     */
    private Response executeHttpRequest(QueueItem item) {
        // 参数验证：method 为 null 时返回明确错误，避免抛出 NPE
        if (item.method == null) {
            Logger.e(TAG, String.format(
                "executeHttpRequest: invalid method for item id=%s, url=%s",
                item.id, item.url));
            Response errorResp = new Response();
            // A null method never reaches CommonNet. The caller gets a Response with httpCode -1
            // and this code, so it can be told apart from the exception path below.
            errorResp.code = 14;
            errorResp.message = "Invalid HTTP method: null";
            errorResp.url = item.url;
            errorResp.httpCode = -1;
            return errorResp;
        }

        // queueName is set only here. The copy saved in send() before this call carries the
        // previous value, and only a resave in handleResponse stores this one.
        item.queueName = m_name;

        // 准备请求体
        byte[] postData = prepareRequestBody(item);

        // 执行请求；添加队列标识
        try {
            return CommonNet.getInstance().http(
                item.method,
                item.url,
                item.headers,
                postData,
                new NetConfig(item.connectionTimeout, item.soTimeout)
                    .setQueueName(m_name)
                    .setRetryTimes(item.leftRetry)
            );
        } catch (Exception e) {
            // 捕获未预期的异常（如 NPE 等），返回错误响应
            Logger.e(TAG, String.format(
                "executeHttpRequest: exception for item id=%s, error=%s",
                item.id, e.getMessage()));
            Response errorResp = new Response();
            // Any exception from CommonNet.http becomes a Response with httpCode -1, so
            // handleResponse always runs and retry bookkeeping still applies.
            errorResp.code = 20;
            errorResp.message = "Request execution failed: " + e.getMessage();
            errorResp.url = item.url;
            errorResp.httpCode = -1;
            return errorResp;
        }
    }

    /**
     * 准备请求体
     * <p>
     * 将 bodyPairs 参数编码或使用现有 bodyStr，支持 RSA 加密。
     *
     * @param item QueueItem 请求项
     * @return byte[] 请求体二进制数据，无效时返回 null
     */
    private byte[] prepareRequestBody(QueueItem item) {
        // 优先级 1：使用现有的 bodyStr（通常是 JSON 格式）
        if (!TextUtils.isEmpty(item.bodyStr)) {
            // A non-empty bodyStr always wins, and bodyPairs is then ignored even if set.
            // getBytes() here uses the platform default charset.
            return item.bodyStr.getBytes();
        }

        // 优先级 2：将 bodyPairs 编码为表单数据
        if (item.bodyPairs == null || item.bodyPairs.isEmpty()) {
            // Returning null means no body is sent. This is the normal case for GET items, whose
            // bodyPairs stays an empty map.
            return null;
        }

        try {
            // 构建 URL 编码的查询字符串
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : item.bodyPairs.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append("=");
                // An empty or null value is written as "key=" with nothing after the equals sign.
                // For example, {a="", b="x y"} becomes "a=&b=x+y".
                if (!TextUtils.isEmpty(entry.getValue())) {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }

            String bodyStr = sb.toString();

            // 如果指定了 RSA 密钥，进行加密
            if (!TextUtils.isEmpty(item.keyRSA)) {
                // RSA encryption applies only to the bodyPairs path, never to bodyStr. The
                // Encryption header is added to item.headers before CommonNet.http reads them,
                // because this method runs first.
                bodyStr = Crypto.rsaEncrypt(bodyStr.getBytes("UTF-8"), item.keyRSA);

                // 设置加密头
                if (item.headers != null) {
                    item.headers.put("Encryption", "rsa");
                }
            }

            return bodyStr.getBytes();
        } catch (Exception e) {
            // An encoding or encryption failure sends the request with no body instead of aborting
            // it.
            Logger.w(TAG, "prepareRequestBody: failed to encode bodyPairs, error=" + e.getMessage());
            return null;
        }
    }

    //--------------------------- 响应处理 ---------------------------//

    /**
     * 处理 HTTP 响应
     * <p>
     * 执行回调、管理缓存、处理重试。
     *
     * @param item QueueItem 请求项
     * @param response Response 响应对象
     */
    private void handleResponse(QueueItem item, Response response) {
        // 执行回调，判断是否需要重发
        boolean needResend = invokeCallback(item, response);

        Logger.d(TAG, String.format("handleResponse, id=%s, needResend=%s", item.id, needResend));

        // 如果需要重发且有重试次数
        if (needResend && item.leftRetry > 0) {
            // The counter is decremented before saving, so the persisted copy carries the reduced
            // count. With the default of 5, a request is resent at most five times. After that,
            // needResend leads to removal.
            item.leftRetry--;

            // 保存更新后的请求项并添加到重发队列
            if (cache != null) {
                cache.saveItem(item);
                // Only the id is queued; the item itself lives in the cache under that id. It is
                // resent only when checkResend or checkResendByThread is called, not
                // automatically.
                cache.addToResendQueue(item.id);
            }
        } else {
            // 不需要重发或重试次数已用尽
            if (needResend && item.leftRetry <= 0) {
                Logger.w(TAG, "reach max retry limit");
            }

            // 从缓存删除请求项
            if (cache != null) {
                // A successful or exhausted item is removed from the cache here, ending the
                // save-before-send copy made in send().
                cache.removeItem(item.id);
            }
        }
    }

    /**
     * 执行请求回调
     * <p>
     * 优先使用 item 的独立回调，无则使用队列的默认回调。
     *
     * @param item QueueItem 请求项
     * @param response Response 响应对象
     * @return true 为需要重发，false 为不需要重发
     */
    private boolean invokeCallback(QueueItem item, Response response) {
        // A per-item callback replaces the queue callback entirely rather than adding to it. With
        // neither callback set, the result is discarded and the item is never resent.
        HTTPCallback callback = (item.callback != null) ? item.callback : m_callback;

        if (callback != null) {
            return callback.processResult(response, item.transParam);
        }

        return false;
    }

    //--------------------------- 内部类 ---------------------------//

    /**
     * QueueItem - 请求项数据类
     * <p>
     * 表示待执行或已缓存的单个请求。
     * 包含请求参数、执行配置和持久化支持。
     *
     * <p><b>使用建议：</b>
     * <ul>
     *   <li>通过 CommonNetQueue.NewQueueItem() 创建实例</li>
     *   <li>使用 setBody(String) 或 setBody(Map) 设置请求体</li>
     *   <li>使用 setHeaders() 设置请求头</li>
     *   <li>id 在创建时自动生成，可用于追踪请求</li>
     * </ul>
     */
    public static class QueueItem {
        private static final String TAG = "UniSDK_QueueItem";
        private static AtomicInteger s_index = new AtomicInteger(0);

        //--------------------------- 请求参数 ---------------------------//

        /** 回调接口，处理请求响应（可为 null，使用队列的默认回调） */
        public HTTPCallback callback;

        /** 是否同步请求，true 为同步 */
        public Boolean bSync = true;

        /** HTTP 请求方法（GET、POST 等） */
        public NetMethod method = NetMethod.GET;

        /** 请求 URL */
        public String url = "";

        /** 请求头（内部使用，通过 setHeaders 设置） */
        private Map<String, String> headers = new TreeMap<>();

        /** 请求体字符串，与 bodyPairs 二选一 */
        private String bodyStr = "";

        /** 请求参数键值对，与 bodyStr 二选一（内部使用） */
        Map<String, String> bodyPairs = new TreeMap<>();

        /** RSA 加密密钥，不为空时对 bodyPairs 进行加密 */
        public String keyRSA = "";

        //--------------------------- 响应数据 ---------------------------//

        /** 响应字符串 */
        public String strResp = "";

        /** 传递参数，在回调中帮助区分不同请求 */
        public String transParam = "";

        //--------------------------- 执行配置 ---------------------------//

        /** 连接超时（毫秒），默认 5 秒 */
        public int connectionTimeout = 5000;

        /** Socket 读超时（毫秒），默认 5 秒 */
        public int soTimeout = 5000;

        //--------------------------- 状态字段 ---------------------------//

        /** 请求唯一标识，由构造函数自动生成 */
        public String id = "";

        /** 剩余重试次数，默认 5 次 */
        public int leftRetry = 5;

        /** 队列名称 */
        public String queueName;

        /** 是否使用 httpdns */
        public boolean isNeedHttpDns = false;

        /**
         * host, responseCode and rawMsg are not written by marshal, so they never survive a save
         * and restore.
         */
        public String host = "";

        //--------------------------- for log ---------------------------//
        public int responseCode = -1;

        public String rawMsg = "";

        private QueueItem() {
            // The counter wraps once it reaches 10000, so id suffixes run from 1 to 10000. The
            // value 10000 itself is used once before the reset. An id looks like
            // "<currentTimeMillis>_42", so ids stay distinct only while fewer than 10000 items are
            // created within the same millisecond.
            int idx = s_index.incrementAndGet();
            if (idx >= 10000) {
                s_index.set(0);
            }

            // 自动生成唯一 ID
            this.id = System.currentTimeMillis() + "_" + String.format(Locale.US, "%d", idx);

            // The timeouts are overridden only when SdkMgr has an instance. Both timeouts read the
            // same property, so they always end up equal. Without an instance they keep the 5000
            // ms field defaults.
            if (SdkMgr.getInst() != null ) {
                connectionTimeout = SdkMgr.getInst().getPropInt("UNISDK_JF_TIMEOUT", 5000);
                soTimeout = SdkMgr.getInst().getPropInt("UNISDK_JF_TIMEOUT", 5000);
                // headers is always a fresh empty map at this point, so this check never skips the
                // put here. X-TASK-ID is therefore present on every item built while SdkMgr has an
                // instance, and setHeaders can still overwrite it later.
                if (!headers.containsKey("X-TASK-ID"))
                {
                    headers.put("X-TASK-ID",
                            "transid=" + SdkMgr.getInst().getPropStr("TRANS_ID") + ",uni_transaction_id=" + ClientLog.getInst().getUniTransactionId());
                }
            }
        }

        /**
         * 设置请求头
         * <p>
         * 将新的请求头参数添加到现有请求头中。
         *
         * @param headers 要设置的请求头键值对，可为 null
         */
        public void setHeaders(Map<String, String> headers) {
            if (headers != null) {
                // Headers are merged, not replaced. A caller's key overrides a constructor default
                // such as X-TASK-ID or an earlier Content-type.
                this.headers.putAll(headers);
            }
        }

        /**
         * 获取请求头
         *
         * @return 请求头映射表
         */
        public Map<String, String> getHeaders() {
            return this.headers;
        }

        /**
         * 设置请求体（表单格式）
         * <p>
         * 使用此方法时，请求头会自动设置为 application/x-www-form-urlencoded
         *
         * @param bodyPairs 请求参数键值对
         */
        public void setBody(Map<String, String> bodyPairs) {
            // Both setBody overloads set Content-type, so the last one called decides the header.
            // The other body field keeps its earlier value.
            this.bodyPairs = bodyPairs;
            headers.put("Content-type", "application/x-www-form-urlencoded");
        }

        /**
         * 设置请求体（字符串）
         * <p>
         * 使用此方法时，请求头会自动设置为 application/json。
         *
         * @param bodyStr 请求体字符串
         */
        public void setBody(String bodyStr) {
            this.bodyStr = bodyStr;
            headers.put("Content-type", "application/json");
        }

        /**
         * 获取原始请求体字符串
         *
         * @return 请求体字符串
         */
        public String getBodyStr() {
            return bodyStr;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "QueueItem{id=%s, method=%s, url=%s, bSync=%s, leftRetry=%d}",
                    id, method, url, bSync, leftRetry);
        }

        /**
         * 序列化 QueueItem 为 JSON
         * <p>
         * 用于缓存持久化。
         *
         * @return JSON 字符串
         *
         * @throws JSONException 序列化失败
         */
        public String marshal() throws JSONException {
            Map<String, Object> data = new TreeMap<>();
            data.put("id", id);
            data.put("bSync", bSync);
            // The method is stored by its value string and read back through NetMethod.fromString
            // in unmarshal, so the two must stay symmetric.
            data.put("method", method.value);
            data.put("url", url);
            data.put("bodyStr", bodyStr);
            data.put("keyRSA", keyRSA);
            data.put("transParam", transParam);
            data.put("connectionTimeout", connectionTimeout);
            data.put("soTimeout", soTimeout);
            data.put("leftRetry", leftRetry);
            data.put("queueName", queueName);

            // Empty headers or bodyPairs are omitted from the JSON. unmarshal then keeps the maps
            // the constructor created, including its own fresh X-TASK-ID header.
            if (headers != null && !headers.isEmpty()) {
                data.put("headers", headers);
            }

            if (bodyPairs != null && !bodyPairs.isEmpty()) {
                data.put("bodyPairs", bodyPairs);
            }

            return Utils.mapToJson(data).toString();
        }

        /**
         * 反序列化 JSON 为 QueueItem
         * <p>
         * 从缓存恢复请求项。
         *
         * @param jsonStr JSON 字符串
         *
         * @throws JSONException 反序列化失败
         */
        public void unmarshal(String jsonStr) throws JSONException {
            Map<String, Object> mapSet = Utils.jsonToMapSet(jsonStr);

            // Fields are read with direct casts. A missing numeric key throws a
            // NullPointerException on unboxing, and a value of a different type throws
            // ClassCastException.
            this.id = (String) mapSet.get("id");
            this.bSync = (Boolean) mapSet.get("bSync");
            this.method = NetMethod.fromString((String) mapSet.get("method"));
            this.url = (String) mapSet.get("url");
            this.bodyStr = (String) mapSet.get("bodyStr");
            this.keyRSA = (String) mapSet.get("keyRSA");
            this.transParam = (String) mapSet.get("transParam");
            // Timeouts and leftRetry are restored as saved, so a resent item keeps its decremented
            // retry count rather than resetting to 5.
            this.connectionTimeout = (Integer) mapSet.get("connectionTimeout");
            this.soTimeout = (Integer) mapSet.get("soTimeout");
            this.leftRetry = (Integer) mapSet.get("leftRetry");
            this.queueName = (String) mapSet.get("queueName");

            if (mapSet.containsKey("headers")) {
                // The restored map replaces the constructor's headers wholesale, so the persisted
                // X-TASK-ID replaces the one generated for this new instance.
                this.headers = (TreeMap<String, String>) mapSet.get("headers");
            }

            if (mapSet.containsKey("bodyPairs")) {
                this.bodyPairs = (TreeMap<String, String>) mapSet.get("bodyPairs");
            }
        }
    }
}
