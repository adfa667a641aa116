/*
 * Immutable value holding one CPU reading: the time it was taken, the usage figure and the
 * sampling interval. toString prints the usage with one decimal place and a percent sign.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.cpu;

import java.util.Locale;

/**
 * 模块名称：CPU采样数据封装类
 * 功能描述：封装单次CPU采样的所有相关数据，包括采样时间戳、
 *          CPU使用率和采样间隔时间。
 */
public class CpuSample {

    public final float cpuUsage;

    /** 采样时间戳 */
    public final long timestamp;

    /** 采样间隔时间（毫秒） */
    public final long sampleIntervalMs;

    /**
     * 构造CpuSample实例
     *
     * @param timestamp 采样时间戳（毫秒）
     * @param cpuUsage CPU使用率
     * @param sampleIntervalMs 采样间隔时间（毫秒）
     */
    public CpuSample(long timestamp, float cpuUsage, long sampleIntervalMs) {
        this.timestamp = timestamp;
        this.cpuUsage = cpuUsage;
        this.sampleIntervalMs = sampleIntervalMs;
    }

    @Override
    public String toString() {
        // The default locale controls number formatting, so a usage of 12.5 can print as "12,5%"
        // in locales that use a decimal comma.
        return String.format(Locale.getDefault(), "CpuSample{time=%d, usage=%.1f%%, interval=%dms}", timestamp,
                cpuUsage, sampleIntervalMs);
    }
}
