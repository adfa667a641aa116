/*
 * Immutable record of one memory reading, holding its time, PSS, approximate RSS, used heap and
 * maximum heap. It is built by the memory sample client and read when that client reports sample
 * and compare events.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.memory;

import java.util.Locale;

/**
 * 内存采样数据结构
 */
public class MemorySample {
    public final long timestamp;          // 采样时间戳（毫秒）
    public final long pssKb;              // PSS（KB）
    /**
     * Either private dirty plus private clean memory, or 1.2 times PSS when that cannot be read.
     */
    public final long rssKb;              // RSS（近似，KB）
    public final long heapUsedKb;         // 当前已用堆内存（KB）
    public final long heapMaxKb;          // 最大可用堆内存（KB）

    public MemorySample(long timestamp, long pssKb, long rssKb,
                        long heapUsedKb, long heapMaxKb) {
        this.timestamp = timestamp;
        this.pssKb = pssKb;
        this.rssKb = rssKb;
        this.heapUsedKb = heapUsedKb;
        this.heapMaxKb = heapMaxKb;
    }

    @Override
    public String toString() {
        // Formats with the default locale.
        return String.format(Locale.getDefault(), "MemorySample{time=%d, pss=%dKB, rss=%dKB, heapUsed=%dKB, heapMax=%dKB}",
                timestamp, pssKb, rssKb, heapUsedKb, heapMaxKb);
    }
}
