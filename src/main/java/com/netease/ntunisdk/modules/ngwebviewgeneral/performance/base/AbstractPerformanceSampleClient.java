/*
 * Runs repeated sampling on a dedicated background HandlerThread for one WebView, with subclasses
 * defining what a sample is and what to do with it. The constructor validates the limits, starts
 * the thread and calls onClientInitialize, which enables sampling and posts a first immediate
 * snapshot. Each periodic snapshot doubles the next delay from initialSampleInterval up to
 * maxSampleInterval. A page start resets that backoff and triggers an immediate snapshot that
 * restarts the chain, and the first page start also posts reportCompareSample. takeSampleSnapshot
 * counts each attempt, keeps the first and latest non-null results and forwards them to
 * onSampleData, while destroy stops scheduling and quits the thread's looper.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

/**
 * 模块名称： 抽象性能采样客户端
 * 功能描述： 定义采样客户端的标准流程，支持多种采样类型的扩展。
 *           提供统一的采样流程：初始化、执行采样、处理采样结果、销毁。
 *           继承AbstractPerformanceClient获得事件上报能力，同时实现WebKit监听接口。
 *           具体的采样逻辑由子类实现。
 */
public abstract class AbstractPerformanceSampleClient<T> extends AbstractPerformanceClient
        implements UniWebViewClient.UniWebViewClientContract {

    private static final String TAG = "AbstractPerformanceSampleClient";

    /** 应用上下文 */
    protected final Context appContext;

    /** 初始采样间隔 */
    public final long initialSampleInterval;

    /** 最大采样间隔 */
    public final long maxSampleInterval;

    /** 最大采样次数 */
    public final int maxSampleCount;

    /** 当前采样状态 */
    public volatile boolean isSampling = false;

    /** 当前采样次数 */
    protected int currentSampleCount = 0;

    /** 采样线程Handler */
    protected Handler sampleHandler;

    /** 第一次采样数据 */
    public volatile T firstSample;

    /** 最新采样数据 */
    public volatile T latestSample;

    /** 标记WebView是否已准备就绪 */
    protected volatile boolean isWebViewPrepared = false;

    /**
     * 采样间隔指数退避计数
     * <p>用于采样执行成功后的间隔调整:
     * <pre>
     * 示例：初始间隔=1000ms，最大间隔=10000ms
     * 退避0次 = 1000ms = 1s
     * 退避1次 = 2000ms = 2s
     * 退避2次 = 4000ms = 4s
     * 退避3次 = 8000ms = 8s
     * 退避4次 = 10000ms = 10s (达到最大值，不再增加)
     * 退避5次 = 10000ms = 10s
     * ...
     * </pre>
     */
    protected int backoffCount = 0;


    /**
     * 构造函数
     *
     * @param context 应用上下文
     * @param eventManager 事件管理器
     * @param initialSampleInterval 初始采样间隔（毫秒）
     * @param maxSampleInterval 最大采样间隔（毫秒）
     * @param maxSampleCount 最大采样次数
     */
    public AbstractPerformanceSampleClient(Context context,
                                           WVTraceEventManager eventManager,
                                           long initialSampleInterval,
                                           long maxSampleInterval,
                                           int maxSampleCount) {
        super(eventManager);

        if (context == null) {
            throw new IllegalArgumentException("Context不能为空");
        }
        if (initialSampleInterval <= 0) {
            throw new IllegalArgumentException("初始采样间隔必须大于0");
        }
        if (maxSampleInterval <= 0) {
            throw new IllegalArgumentException("最大采样间隔必须大于0");
        }
        if (maxSampleInterval < initialSampleInterval) {
            throw new IllegalArgumentException("最大采样间隔不能小于初始采样间隔");
        }
        // Zero is accepted and means no cap: schedulePeriodicSample only stops when maxSampleCount
        // is greater than zero.
        if (maxSampleCount < 0) {
            throw new IllegalArgumentException("最大采集次数必须大于等于0");
        }

        // getThreadName, getSamplingType and any override of onClientInitialize run inside this
        // constructor, before a subclass constructor body has assigned its own fields, so those
        // overrides must not depend on subclass fields.
        this.appContext = context.getApplicationContext();
        this.initialSampleInterval = initialSampleInterval;
        this.maxSampleInterval = maxSampleInterval;
        this.maxSampleCount = maxSampleCount;
        // 初始化采样线程
        initSampleThread();
        // 初始化客户端
        onClientInitialize();
    }

    /**
     * 初始化采样线程
     */
    private void initSampleThread() {
        // The thread must be started before getLooper is called, because getLooper only returns a
        // looper once the running thread has prepared it; every posted sample then runs serially
        // on this background thread.
        HandlerThread handlerThread = new HandlerThread(getThreadName(), Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        sampleHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * 客户端初始化
     * 在构造函数中被调用
     */
    protected void onClientInitialize() {
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " WebView 创建，启动持续采样");
        }
        // Clearing isWebViewPrepared makes the next onPageStarted take the prepared branch, and
        // startSampling then posts the "first" snapshot.
        currentSampleCount = 0;
        isWebViewPrepared = false;

        // 重置采样数据
        firstSample = null;
        latestSample = null;
        startSampling();
    }

    /**
     * 当WebView销毁时清理资源
     * UniWebViewClientContract接口方法
     */
    @Override
    public void onWebViewDestroy() {
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " WebView 销毁，结束采样");
        }
        // 销毁采样客户端
        destroy();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " 页面开始加载: " + url);
        }

        // 重置采样间隔
        resetSampleInterval();

        // Both branches run after the backoff reset and both end in an immediate snapshot, so
        // after any page start the periodic delays begin again from initialSampleInterval.
        if (!isWebViewPrepared) {
            isWebViewPrepared = true;
            onWebViewPrepared();
        } else {
            // 重新加载页面，立即执行一次采样
            scheduleSampleImmediately("page_started");
        }
    }

    protected void onWebViewPrepared() {
        // WebView 就绪，立即执行一次采样
        scheduleSampleImmediately("webview_prepared");
        // The handler runs posted messages in order, so the comparison report runs after the
        // immediate snapshot posted just before it. It is posted even when sampling is off and
        // that snapshot was skipped.
        sampleHandler.post(this::reportCompareSample);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " 页面加载完成: " + url);
        }
    }


    // ==================== 采样调度核心逻辑 ====================

    /**
     * 计算下次调度的间隔时间
     * 公式: nextInterval = min(initialInterval * 2^round, maxInterval)
     *
     * @param round 退避次数（从0开始）
     * @return 间隔时间（毫秒）
     */
    protected long calculateNextInterval(int round) {
        // 2^round，round最大不超过20避免溢出
        long multiplier = 1L << Math.min(round, 20);
        // Example with initial 1000 ms and max 10000 ms: round 3 gives 1000 × 8 = 8000 ms, and
        // round 4 gives 16000 ms, which is capped to 10000 ms.
        long interval = initialSampleInterval * multiplier;
        return Math.min(interval, maxSampleInterval);
    }

    /**
     * 重置采样间隔
     * 页面开始加载时调用，清零退避计数
     */
    protected void resetSampleInterval() {
        // Only the counter is cleared here. The periodic task already queued with the old delay is
        // removed by the scheduleSampleImmediately call that onPageStarted makes next.
        backoffCount = 0;
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " 重置采样间隔");
        }
    }

    /**
     * 开始采样
     */
    protected void startSampling() {
        // The isSampling check makes repeated calls no-ops, so a second call does not start a
        // second chain.
        if (isSampling || sampleHandler == null) {
            return;
        }

        isSampling = true;
        // 重置采样间隔计数
        backoffCount = 0;

        if (PerformanceLog.isDebug()) {
            String maxCountInfo = maxSampleCount > 0 ? "，最大次数: " + maxSampleCount : "，无次数限制";
            PerformanceLog.d(TAG, getSamplingType() + " 开始指数退避采样，初始间隔: " + initialSampleInterval + "ms，最大间隔: " + maxSampleInterval + "ms" + maxCountInfo);
        }

        scheduleSampleImmediately("first");
    }

    /**
     * 立即执行采样
     * 用于页面开始加载和WebView就绪时的立即采样
     *
     * @param reason 采样原因
     */
    protected void scheduleSampleImmediately(String reason) {
        if (!isSampling || sampleHandler == null) {
            return;
        }

        // 取消可能存在的周期采样计划
        cancelPeriodicSample();
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " 立即采样[" + reason + "] (总第" + (currentSampleCount + 1) + "次, 退避#" + backoffCount + ")");
        }
        // The snapshot and the rescheduling run on the sample thread. isSampling is checked again
        // because stopSampling may run between posting and execution. Rescheduling uses the
        // current backoffCount without incrementing it, so immediate snapshots do not advance the
        // backoff.
        sampleHandler.post(() -> {
            if (!isSampling) {
                return;
            }

            takeSampleSnapshot(reason);
            schedulePeriodicSample();
        });
    }

    /**
     * 调度下一次周期采样
     */
    private void schedulePeriodicSample() {
        if (!isSampling || sampleHandler == null) {
            return;
        }

        // 取消旧的周期采样计划
        cancelPeriodicSample();

        // 检查是否应该继续采样
        // 只在有最大次数限制且超出时才停止
        if (maxSampleCount > 0 && currentSampleCount >= maxSampleCount) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, getSamplingType() + " 达到最大定时采样次数: " + maxSampleCount + ", 停止调度.");
            }
            return;
        }

        // 计算下次间隔时间
        long nextInterval = calculateNextInterval(backoffCount);
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " 下次调度周期采样: 间隔=" + nextInterval + "ms (总第" + (currentSampleCount + 1) + "次, 退避#" + backoffCount + ")");
        }
        // 调度下次采样
        sampleHandler.postDelayed(periodicSampleTask, nextInterval);
    }

    /**
     * 周期采样任务
     */
    private final Runnable periodicSampleTask = () -> {
        // stopSampling removes a queued task, but this check still returns early for a run that
        // was already dequeued when sampling stopped.
        if (!isSampling) {
            return;
        }

        // 执行采样
        takeSampleSnapshot("periodic");

        // 增加退避计数，为下次调度做准备
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " backoffCount++(" + backoffCount + " -> " + (backoffCount + 1) + ")");
        }
        // Incrementing before rescheduling spaces periodic samples at 1×, 2×, 4× the initial
        // interval and so on. For example, with 1000 ms the gaps after an immediate snapshot are 1
        // s, 2 s and 4 s, until the maximum caps them.
        backoffCount++;

        // 继续调度下次采样
        schedulePeriodicSample();
    };

    /**
     * 取消周期采样
     */
    private void cancelPeriodicSample() {
        if (sampleHandler != null) {
            // removeCallbacks matches this one runnable instance, which is why the periodic task
            // is a single final field rather than a new lambda each time. postDelayed is only
            // called on the sample thread, right after this removal, so at most one periodic task
            // stays queued.
            sampleHandler.removeCallbacks(periodicSampleTask);
        }
    }

    /**
     * 停止采样
     */
    protected void stopSampling() {
        // Immediate runnables that were already posted are not removed. They see isSampling is
        // false and return without sampling.
        if (!isSampling) {
            return;
        }
        isSampling = false;
        cancelPeriodicSample();
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, getSamplingType() + " 停止采样");
        }
    }

    // ================================================
    // 采样流程接口（子类必须实现）
    // ================================================

    /**
     * 上报对比采样数据
     * WebView 就绪时在采样线程中调用
     */
    protected abstract void reportCompareSample();

    /**
     * 获取采样类型描述
     * 用于日志标识，如"CPU"、"内存"等
     *
     * @return 采样类型描述符
     */
    protected abstract String getSamplingType();

    /**
     * 获取采样线程名称
     * 子类可以提供不同的线程名便于调试
     *
     * @return 采样线程名称
     */
    protected abstract String getThreadName();

    /**
     * 执行采样
     * 这是采样流程的核心，子类实现具体的采样逻辑
     *
     * @param reason 采样原因
     * @return 采样结果，返回null表示采样未产生数据
     */
    protected abstract T executeSampleData(String reason);

    /**
     * 处理采样结果
     *
     * @param reason 采样原因
     * @param sample 采样结果
     */
    protected abstract void onSampleData(String reason, T sample);

    // ================================================
    // 中间采样处理（可选重写）
    // ================================================
    /**
     * 执行采样快照
     * 处理统计逻辑并调用采样回调
     *
     * @param reason 采样原因
     */
    protected void takeSampleSnapshot(String reason) {
        // Catching here keeps an exception from a subclass from ending the sample thread. Callers
        // reschedule after this method returns, so the sampling chain keeps running after a failed
        // sample.
        try {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.i(TAG, "开始 " + getSamplingType() + " 采样[" + reason + "]takeSampleSnapshot");
            }
            // Counted before executeSampleData, so samples that return null or throw still use up
            // maxSampleCount.
            currentSampleCount++;
            T sample = executeSampleData(reason);
            if (sample == null) {
                return;
            }

            if (PerformanceLog.isDebug()) {
                PerformanceLog.i(TAG, "完成 " + getSamplingType() + " 采样[" + reason + "]: " + sample);
            }

            // firstSample stays fixed for the client's lifetime once set; only onClientInitialize
            // and destroy clear it.
            if (firstSample == null) {
                firstSample = sample;
            }
            latestSample = sample;
            onSampleData(reason,sample);
        } catch (Exception e) {
            PerformanceLog.e(TAG, getSamplingType() + "[" + reason + "]采样失败", e);
        }
    }

    // ================================================
    // 销毁流程
    // ================================================

    /**
     * 销毁资源
     */
    public void destroy() {
        // 停止采样
        stopSampling();

        // 清理Handler线程
        if (sampleHandler != null) {
            // quitSafely drops delayed messages, including the pending periodic task, but lets
            // messages that are already due finish; after this, posts to the handler no longer
            // run.
            sampleHandler.getLooper().quitSafely();
        }

        // 清除采样数据引用
        firstSample = null;
        latestSample = null;

        if (PerformanceLog.isDebug()) {
            PerformanceLog.i(TAG, getSamplingType() + " 采样客户端已销毁");
        }
    }
}
