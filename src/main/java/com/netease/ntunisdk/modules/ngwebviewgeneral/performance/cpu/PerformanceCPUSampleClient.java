/*
 * Measures this process's CPU usage by reading its own /proc stat entry, converting clock ticks to
 * seconds and comparing each reading with the previous one. The base sampling client calls
 * executeSampleData. That method builds a snapshot through getCpuSnapshot and readProcPidStat, and
 * keeps the first snapshot as a baseline without producing a sample. On later calls it divides the
 * CPU-time delta by the process-lifetime delta and by the core count. The volatile lastSnapshot is
 * the only state carried between calls, and it advances only after a successful calculation.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.cpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base.AbstractPerformanceSampleClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * CPU性能采样客户端
 *
 * <p>基于进程级数据计算相对CPU使用率。
 * <p>关键公式：相对占用率 = 进程CPU时间差 / 进程运行时间差 × 100 / 核心数
 */
public class PerformanceCPUSampleClient extends AbstractPerformanceSampleClient<CpuSample> {

    private static final String TAG = PerformanceCPUSampleClient.class.getSimpleName();

    private static final String CPU_SAMPLING_TYPE = "CPU"; // CPU采样类型
    private static final String CPU_THREAD_NAME = "CpuSampleThread"; // CPU采样线程名
    private static final long DEFAULT_MAX_SAMPLE_INTERVAL_MS = 30 * 1000; // CPU采样最大时间间隔，默认30秒
    protected static final long DEFAULT_INITIAL_SAMPLE_INTERVAL_MS = 500L; // 默认初始采样间隔

    /**
     * Clock ticks per second, used to turn every tick count from /proc into seconds; at 100, 250
     * ticks is 2.5 s.
     */
    int clockSpeedHz;
    /**
     * Logical processor count used as the final divisor, so one fully busy core on an 8-core
     * device reads as 12.5%.
     */
    int cpuCoreCount;
    /**
     * Baseline for the next delta, null until the first valid snapshot; volatile so a write on the
     * sampling thread is visible to later reads from other threads.
     */
    volatile CpuSnapshot lastSnapshot = null;

    // CPU快照（秒）
    static class CpuSnapshot {
        final double cpuTimeSec;        // CPU总时间（秒）
        /**
         * Derived from whole-second uptime, so it changes only when the uptime second ticks over.
         */
        final double processTimeSec;    // 程序总时间（秒，基于uptime）
        final long uptimeSec;           // 设备运行时间（秒）

        CpuSnapshot(double cpuTimeSec, double processTimeSec, long uptimeSec) {
            this.cpuTimeSec = cpuTimeSec;
            this.processTimeSec = processTimeSec;
            this.uptimeSec = uptimeSec;
        }
    }

    // /proc/pid/stat 中的时间字段（时钟节拍）
    private static class CpuStat {
        /**
         * Raw tick counts as read from /proc; starttime is ticks after boot at which the process
         * began.
         */
        long cstime;
        long cutime;
        long starttime;
        long stime;
        long utime;
    }

    public PerformanceCPUSampleClient(Context context, WVTraceEventManager traceEventManager) {
        // Uses a 500 ms starting interval, a 30 s cap and a stopAfterWindowCount of 0.
        this(context, traceEventManager,DEFAULT_INITIAL_SAMPLE_INTERVAL_MS, DEFAULT_MAX_SAMPLE_INTERVAL_MS, 0);
    }

    public PerformanceCPUSampleClient(Context context, WVTraceEventManager traceEventManager
            , long initialSampleInterval, long maxSampleInterval, int stopAfterWindowCount) {
        super(context, traceEventManager, initialSampleInterval, maxSampleInterval,stopAfterWindowCount);
        // Core count and tick rate are read once here; getCpuSnapshot and
        // calculateRelativeCpuUsage rely on both being set before the first sample.
        initCpuInfo();
    }

    private void initCpuInfo() {
        cpuCoreCount = getCpuCoreCount();
        clockSpeedHz = getClockSpeedHz();

        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "cpuCoreCount: " + cpuCoreCount);
            PerformanceLog.d(TAG, "clockSpeedHz: " + clockSpeedHz);
        }
    }

    @Override
    protected String getThreadName() {
        return CPU_THREAD_NAME;
    }

    @Override
    protected String getSamplingType() {
        return CPU_SAMPLING_TYPE;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view,url,favicon);
    }

    /**
     * 获取CPU核心数
     */
    private int getCpuCoreCount() {
        try {
            int cores = Runtime.getRuntime().availableProcessors();
            if (PerformanceLog.isDebug()) {
                PerformanceLog.d(TAG, "CPU核心数: " + cores);
            }
            return cores;
        } catch (Exception e) {
            // Keeps the divisor in calculateRelativeCpuUsage at one rather than zero if the
            // runtime query throws.
            return 1; // 默认单核
        }
    }

    /**
     * 获取系统时钟频率（Hz）
     * @return 时钟频率，如100表示100Hz
     */
    private int getClockSpeedHz() {
        return (int) Os.sysconf(OsConstants._SC_CLK_TCK);
    }

    @Override
    protected CpuSample executeSampleData(String url) {
        // 1. 获取CPU快照
        try {
            // Copied to a local so the whole pass compares against one baseline, even if the field
            // changes meanwhile.
            CpuSnapshot lastSnapshot = this.lastSnapshot;
            int failureCount = 0; // 用于记录重试次数
            CpuSnapshot currentSnapshot;

            // Repeats until the process lifetime has moved past the baseline, because an unchanged
            // lifetime gives a zero denominator.
            while (true) {
                if (PerformanceLog.isDebug() && failureCount > 0) {
                    PerformanceLog.w(TAG, "Retry[" + failureCount + "] to get CPU snapshot...");
                }

                currentSnapshot = getCpuSnapshot();

                if (currentSnapshot == null) {
                    if (PerformanceLog.isDebug())
                        PerformanceLog.i(TAG, "CPU snapshot is null.");
                    return null;
                }

                // 检查 double 是否是无穷大（Infinity）
                if (Double.isInfinite(currentSnapshot.cpuTimeSec)
                        || Double.isInfinite(currentSnapshot.processTimeSec)
                        || Double.isInfinite(currentSnapshot.uptimeSec)) {
                    // Infinity comes from dividing a non-zero tick count by a zero clockSpeedHz;
                    // such a snapshot is dropped and the baseline is kept.
                    if (PerformanceLog.isDebug()) {
                        PerformanceLog.i(TAG, "CPU snapshot is not valid. " +
                                "cpuTimeSec: " + currentSnapshot.cpuTimeSec +
                                ", processTimeSec: " + currentSnapshot.processTimeSec +
                                ", uptimeSec: " + currentSnapshot.uptimeSec);
                    }
                    return null;
                }

                if (lastSnapshot == null) { // 首次采样只保存快照
                    if (PerformanceLog.isDebug()) PerformanceLog.i(TAG, "Got first CPU snapshot.");
                    // The first call only stores the baseline and yields no sample, so usage is
                    // reported from the second call on.
                    this.lastSnapshot = currentSnapshot;
                    return null;
                }

                // Each pass sleeps 300 ms after taking its snapshot. The loop ends when the
                // lifetime differs from the baseline, or after six passes. In the second case the
                // delta is zero, the calculation returns -1 and no sample is produced.
                failureCount += 1;
                Thread.sleep(300);
                if (lastSnapshot.processTimeSec != currentSnapshot.processTimeSec
                        || failureCount > 5 /*5次以上，就直接上报*/)  break;
            }

            // 3. 算相对CPU使用比
            float cpuPercent = calculateRelativeCpuUsage(lastSnapshot, currentSnapshot);

            // 4. 保存当前快照作为下次计算的基准
            if (cpuPercent >= 0f) { // 失败时不更新快照
                this.lastSnapshot = currentSnapshot;
            } else {
                return null;
            }

            // Timestamped with wall-clock time; the percentage is already clamped to 0–100.
            return new CpuSample(System.currentTimeMillis(), cpuPercent, maxSampleInterval);
        } catch (Exception e) {
            PerformanceLog.e(TAG, "获取CPU数据失败", e);
        }

        return null;
    }

    /**
     * 获取CPU快照
     */
    private CpuSnapshot getCpuSnapshot() {
        try {
            // 读取程序stat获取时间
            CpuStat stat = readProcPidStat();
            if (stat == null) {
                return null;
            }

            // 设备运行到现在多久
            long uptimeSec = getUptimeSeconds();

            // 程序从启动到现在多久
            double processTimeSec = uptimeSec - ((double) stat.starttime / (double) clockSpeedHz);

            // 计算CPU消耗时间
            double cpuTimeSec = (double) (stat.utime + stat.stime + stat.cutime + stat.cstime) / (double) clockSpeedHz;

            // With 100 Hz, a starttime of 50000 ticks is 500 s after boot. An uptime of 800 s then
            // gives a 300 s lifetime, and 1500 ticks of utime+stime+cutime+cstime give 15 s of
            // CPU.
            return new CpuSnapshot(cpuTimeSec, processTimeSec, uptimeSec);

        } catch (Exception e) {
            if (PerformanceLog.isDebug()) {
                PerformanceLog.w(TAG, "获取CPU快照失败: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * 读取/proc/pid/stat文件
     */
    private CpuStat readProcPidStat() {
        int myPid = android.os.Process.myPid();
        String statPath = "/proc/" + myPid + "/stat";

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new java.io.FileReader(statPath));
            String line = reader.readLine();
            if (line == null) {
                return null;
            }

            // Indices are zero-based after splitting on single spaces: 13 to 16 are utime, stime,
            // cutime and cstime, and 21 is starttime. A command name containing spaces shifts
            // every later index.
            String[] parts = line.split(" ");
            // With fewer than 22 tokens, index 21 for starttime does not exist.
            if (parts.length < 22) {
                return null;
            }

            CpuStat stat = new CpuStat();
            // A parse failure on any of the five fields discards the partial result and switches
            // to the positional fallback.
            try {
                stat.utime = Long.parseLong(parts[13]);
                stat.stime = Long.parseLong(parts[14]);
                stat.cutime = Long.parseLong(parts[15]);
                stat.cstime = Long.parseLong(parts[16]);
                stat.starttime = Long.parseLong(parts[21]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // 标准索引解析失败时尝试其他索引
                return tryAlternativeIndices(parts);
            }

            return stat;
        } catch (Exception e) {
            PerformanceLog.e(TAG, "readProcPidStat error: ", e);
            return null;
        } finally {
            // Closed in finally, so the file is released on every return path, including the
            // fallback.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 解析其他可能的索引
     */
    private CpuStat tryAlternativeIndices(String[] parts) {
        // 尝试不同的索引组合
        CpuStat stat = new CpuStat();
        // Counts the values taken so far; the scan stops after five values or after the first 30
        // tokens.
        int found = 0;

        for (int i = 0; i < Math.min(parts.length, 30) && found < 5; ++i) {
            try {
                // Non-numeric tokens and zeros are skipped, so the first positive numbers fill
                // utime, stime, cutime, cstime and starttime in that order; the leading pid token,
                // for example, becomes utime.
                long value = Long.parseLong(parts[i]);
                if (value > 0) { // 应该是正数
                    switch (found) {
                        case 0:
                            stat.utime = value;
                            break;
                        case 1:
                            stat.stime = value;
                            break;
                        case 2:
                            stat.cutime = value;
                            break;
                        case 3:
                            stat.cstime = value;
                            break;
                        case 4:
                            stat.starttime = value;
                            break;
                    }
                    ++found;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // At least three values are required. Fields not found stay 0, so a missing starttime
        // makes the process lifetime equal the full uptime.
        return found >= 3 ? stat : null;
    }

    /**
     * 获取设备运行时间(秒)
     */
    private long getUptimeSeconds() {
        // 使用Android特有API
        return SystemClock.elapsedRealtime() / 1000;
    }

    /**
     * 计算相对CPU使用率
     *
     * @param previousSnapshot 上一次快照
     * @param currentSnapshot  当前快照
     * @return 相对CPU使用率 (0-100%)，无法计算时返回-1
     */
    private float calculateRelativeCpuUsage(CpuSnapshot previousSnapshot, CpuSnapshot currentSnapshot) {
        // 1. 计算程序的两个总时间差值
        double processTimeDelta = currentSnapshot.processTimeSec - previousSnapshot.processTimeSec;

        // 2. 计算程序的stat给出的CPU使用时间，将两次的CPU使用时间之差转换为秒
        double cpuTimeDelta = currentSnapshot.cpuTimeSec - previousSnapshot.cpuTimeSec;
        // A non-positive lifetime delta would divide by zero or invert the rate, and a falling CPU
        // time means inconsistent readings. Returning -1 makes executeSampleData keep the old
        // baseline and drop the sample.
        if (processTimeDelta <= 0 || cpuTimeDelta < 0) {
            PerformanceLog.e(TAG, "CPU calculation skipped: " +
                    "processTimeDelta=" + processTimeDelta +
                    ", cpuTimeDelta=" + cpuTimeDelta);
            return -1f;
        }

        // 3. 程序在时间间隔中占用的相对的CPU使用比例
        double relativeUsage = (cpuTimeDelta / processTimeDelta) * 100.0;

        // 核心数
        relativeUsage /= cpuCoreCount;
        // For example, 2 s of CPU over 4 s of lifetime is 50% raw, which becomes 6.25% on 8 cores;
        // the result is then clamped to 0–100.
        relativeUsage = Math.max(0.0, Math.min(relativeUsage, 100.0));

        if (PerformanceLog.isDebug()) {
            PerformanceLog.i(TAG, String.format(Locale.getDefault(),
                    "CPU计算: 时间差=%.3fs, 进程差=%.3fs, 原始=%.1f%%, 归一化=%.1f%%, 核心=%d",
                    cpuTimeDelta, processTimeDelta,
                    (cpuTimeDelta / processTimeDelta) * 100.0, // 原始值
                    (float) relativeUsage, // 归一化后的值
                    cpuCoreCount));
        }

        return (float) relativeUsage;
    }

    @Override
    protected void onSampleData(String url, CpuSample sample) {
        // The per-event switch is read from the layered config on every call rather than cached.
        if (WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig().getWvCpuSample().isEnable()) {
            WVTraceEvent event = createEvent("wv_cpuSample");
            // When createEvent returns null, nothing is reported.
            if (event != null) {
                event.put("cpuPercent", sample.cpuUsage)
                        .put("cpuCoreCount", cpuCoreCount);
                report(event);
            }
        }
    }

    @Override
    protected void reportCompareSample() {
        // Needs two distinct sample objects from the base class; with only one sample, first and
        // latest are the same object.
        if (this.firstSample == null || this.latestSample == null || firstSample == latestSample) {
            if (PerformanceLog.isDebug()) { // 数据不足，无法进行对比
                PerformanceLog.w(TAG, "CPU 采样数据不足，无法进行对比");
            }
            return;
        }

        if (PerformanceLog.isDebug()) {
            PerformanceLog.i(TAG, String.format(Locale.getDefault(),
                    "CPU 对比上报: before=%.2f%%, after=%.2f%%",
                    firstSample.cpuUsage, latestSample.cpuUsage));
        }

        if (WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig().getWvCpuCompare().isEnable()) {
            WVTraceEvent event = createEvent("wv_cpuCompare");
            if (event != null) {
                event.put("beforeCpuPercent", this.firstSample.cpuUsage)
                        .put("afterCpuPercent", this.latestSample.cpuUsage);
                report(event);
            }
        }
    }

    /**
     * 获取CPU信息（核心数、时钟频率、架构）
     */
    public String getCpuInfo() {
        return String.format(Locale.getDefault(),
                "CPU信息: 核心数=%d, 时钟频率=%dHz, 架构=%s",
                cpuCoreCount,
                clockSpeedHz,
                System.getProperty("os.arch", "Unknown")
        );
    }

    /**
     * Package-visible entry to the same calculation, returning -1 under the same invalid-delta
     * conditions.
     */
    float calculateCpuUsage(CpuSnapshot previousSnapshot, CpuSnapshot currentSnapshot) {
        return calculateRelativeCpuUsage(previousSnapshot, currentSnapshot);
    }

}
