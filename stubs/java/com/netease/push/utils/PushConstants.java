// Stand-in for the push client's PushConstants: month-day masks for monthly local alarms.
package com.netease.push.utils;

public class PushConstants {
    /** Bit day-1 stands for day of month day (1..31). */
    public static int MONTH_DAY(int day) {
        return 1 << (day - 1);
    }

    /** The bits of days from..to, both included. */
    public static int MONTH_DAY_RANGE(int from, int to) {
        int mask = 0;
        for (int day = from; day <= to; day++) {
            mask |= MONTH_DAY(day);
        }
        return mask;
    }
}
