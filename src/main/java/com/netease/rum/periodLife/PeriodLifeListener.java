/*
 * Callback contract for period start, end, output-path change and timed ticks.
 */
package com.netease.rum.periodLife;

public interface PeriodLifeListener {
    void onPeriodStart(long startTime);
    void onPeriodEnd(long endTime);
    void onPathChange(String newPath);
    void onTimeCallback(long curTime);
}
