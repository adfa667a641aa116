/*
 * Memory sampler that fills in the hooks of AbstractPerformanceSampleClient: a thread name, a type
 * label, one sampling routine and two reporting callbacks. executeSampleData reads
 * Debug.getMemoryInfo for PSS and RSS and Runtime for the Java heap. onSampleData reports each
 * sample as wv_memorySample, and reportCompareSample reports the inherited first and latest
 * samples' PSS as wv_memoryCompare. Each event has its own switch in the layered
 * performance-monitor config.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.memory;

import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base.AbstractPerformanceSampleClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;

import java.util.Locale;

/**
 * 内存监控客户端
 * 继承自 AbstractPerformanceSampleClient 模板类，复用通用采样逻辑
 */
public class PerformanceMemorySampleClient extends AbstractPerformanceSampleClient<MemorySample> {

    private static final String TAG = PerformanceMemorySampleClient.class.getSimpleName();

    // 配置常量
    protected static final long DEFAULT_INITIAL_SAMPLE_INTERVAL_MS = 500L;   // 2次/秒
    /**
     * Used as the maximum interval by the no-argument constructor.
     */
    private static final long DEFAULT_MAX_SAMPLE_INTERVAL_MS = 30000L;       // 30 秒
    private static final String MEMORY_THREAD_NAME = "MemorySampleThread";
    private static final String MEMORY_SAMPLING_TYPE = "内存";


    public PerformanceMemorySampleClient(Context context, WVTraceEventManager eventManager) {
        this(context, eventManager,
                DEFAULT_INITIAL_SAMPLE_INTERVAL_MS, DEFAULT_MAX_SAMPLE_INTERVAL_MS, 0);
    }

    /**
     * The single interval argument becomes the maximum interval, while the initial interval stays
     * at 500 ms.
     */
    public PerformanceMemorySampleClient(Context context, WVTraceEventManager eventManager, long sampleIntervalMs) {
        this(context, eventManager,
                DEFAULT_INITIAL_SAMPLE_INTERVAL_MS, sampleIntervalMs, 0);
    }

    /**
     * Only this constructor accepts compareDelayMs; the other two pass 0.
     */
    public PerformanceMemorySampleClient(Context context, WVTraceEventManager eventManager,
                                         long initialSampleIntervalMs, long maxSampleIntervalMs, int compareDelayMs) {
        super(context, eventManager, initialSampleIntervalMs, maxSampleIntervalMs, compareDelayMs);
    }

    @Override
    protected String getThreadName() {
        return MEMORY_THREAD_NAME;
    }

    @Override
    protected String getSamplingType() {
        return MEMORY_SAMPLING_TYPE;
    }

    /**
     * 采集一次内存数据
     */
    @Override
    protected MemorySample executeSampleData(String type) {
        // Any exception during sampling gives null instead of a sample, and the error is logged
        // only in debug mode.
        try {
            long timestamp = System.currentTimeMillis();
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);

            // PSS
            long pssKb = memoryInfo.getTotalPss();

            // RSS（近似值）
            long rssKb = calculateRss(memoryInfo, pssKb);

            // Java Heap
            Runtime runtime = Runtime.getRuntime();
            // Used heap is allocated minus free, in KB. Example: total 67108864 and free 16777216
            // give 50331648 / 1024 = 49152 KB; getTotalPss already returns KB, so it is not
            // divided.
            long heapUsedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
            long heapMaxKb = runtime.maxMemory() / 1024;


            return new MemorySample(timestamp, pssKb, rssKb, heapUsedKb, heapMaxKb);

        } catch (Exception e) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.e(TAG, "获取内存信息失败", e);
            }
            return null;
        }
    }

    /**
     * 计算 RSS（近似值，失败或低版本时按 PSS 的 1.2 倍估算）
     */
    /* package */ long calculateRss(Debug.MemoryInfo memoryInfo, long pssKb) {
        // Reads private dirty plus clean memory only on API 23 and above. Otherwise, or if that
        // read throws, it estimates 1.2 times PSS, truncated by the cast: 100000 KB PSS gives
        // 120000 KB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return memoryInfo.getTotalPrivateDirty() + memoryInfo.getTotalPrivateClean();
            } catch (Exception e) {
                return (long) (pssKb * 1.2);
            }
        }
        return (long) (pssKb * 1.2);
    }

    @Override
    protected void onSampleData(String type, MemorySample data) {
        // The config is read on each sample, so turning the switch on or off takes effect from the
        // next sample.
        if (WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig().getWvMemorySample().isEnable()) {
            WVTraceEvent event = createEvent("wv_memorySample");
            if (event != null) {
                event.put("pssKb", data.pssKb)
                        .put("rssKb", data.rssKb)
                        .put("heapUsedKb", data.heapUsedKb)
                        .put("heapMaxKb", data.heapMaxKb);
                report(event);
            }
        }
    }

    /**
     * 执行内存对比上报
     */
    @Override
    protected void reportCompareSample() {
        // Needs two distinct inherited samples; when first and latest are the same object, only
        // one reading exists and nothing is reported. Only PSS is compared.
        if (firstSample == null || latestSample == null || firstSample == latestSample) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.w(TAG, "内存采样数据不足，无法进行对比");
            }
            return;
        }

        if (PerformanceLog.isDebug()) {
            PerformanceLog.i(TAG, String.format(Locale.getDefault(), "内存对比上报: before=%dKB, after=%dKB",
                    firstSample.pssKb, latestSample.pssKb));
        }

        // 上报内存对比事件
        if (WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig().getWvMemoryCompare().isEnable()) {
            WVTraceEvent event = createEvent("wv_memoryCompare");
            if (event != null) {
                event.put("beforeMemoryKb", firstSample.pssKb)
                        .put("afterMemoryKb", latestSample.pssKb);
                report(event);
            }
        }
    }

}
