/*
 * Runs a one-second timer that checks registered callbacks and fires each one once at least its
 * interval in seconds has passed since its start time. addTimeCallbackImpl wraps a callback in a
 * TimeCallbackImplUnit stamped with the current time and adds it to either the cyclic list or the
 * one-shot list. Checks only happen after start() has been called. A cyclic unit restarts its
 * timing from the tick that fired it, while a one-shot unit is removed after firing. Both lists
 * are copy-on-write, so registration can add units while the timer thread reads them.
 */
package com.netease.rum.clock;

import com.netease.rum.util.LogUtil;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 每秒检查一次已登记的定时任务，到期后回调
 */
public class ClockProxy {
    private static final String TAG = "ClockProxy";
    /**
     * Created lazily by getInstance on first use, after which callers share this instance and its
     * two lists.
     */
    private static ClockProxy sClockProxy = null;
    /**
     * Incremented once per timer tick.
     */
    private long mIndex = 0;
    
    private ClockProxy() {

    }

    public static ClockProxy getInstance() {
        if (sClockProxy == null) {
            sClockProxy = new ClockProxy();
        }
        return sClockProxy;
    }

    private CopyOnWriteArrayList<TimeCallbackImplUnit> mCycleTimeCallbackImplUnitList =
            new CopyOnWriteArrayList<TimeCallbackImplUnit>(); // 周期性触发内容
    private CopyOnWriteArrayList<TimeCallbackImplUnit> mSingleTimeCallbackImplUnitList =
            new CopyOnWriteArrayList<TimeCallbackImplUnit>(); // 触发一次，便删除此任务。（精度+-1 秒）


    /**
     * @param second 时钟等待秒数
     * @param timeCallbackImpl  回调接口
     * @param cycle 是否周期性执行
     */

    public void addTimeCallbackImpl(int second, TimeCallbackImpl timeCallbackImpl, boolean cycle) {
        LogUtil.i("RUM", TAG + " [addTimeCallbackImpl] start, second=" + second);
        // A zero or negative second count or a null callback is rejected with a warning, so every
        // stored unit has an interval of at least one second.
        if (second < 1 || timeCallbackImpl == null || mCycleTimeCallbackImplUnitList == null
                || mSingleTimeCallbackImplUnitList == null) {
            LogUtil.w("RUM", TAG + " [addTimeCallbackImpl] param error");
            return;
        }

        TimeCallbackImplUnit timeCallbackImplUnit = new TimeCallbackImplUnit();
        timeCallbackImplUnit.setInterval(second);
        // The registration moment is the reference point: the first firing is due one interval
        // later, inside a one-second tick window.
        timeCallbackImplUnit.setStartTime(System.currentTimeMillis());
        timeCallbackImplUnit.setTimeCallbackImpl(timeCallbackImpl);

        synchronized (this) {
            if (cycle == true) {
                LogUtil.i("RUM", TAG + " [addTimeCallbackImpl] mCycleTimeCallbackImplUnitList");
                mCycleTimeCallbackImplUnitList.add(timeCallbackImplUnit);
            } else {
                LogUtil.i("RUM", TAG + " [addTimeCallbackImpl] mSingleTimeCallbackImplUnitList");
                mSingleTimeCallbackImplUnitList.add(timeCallbackImplUnit);
            }
        }
    }



    public void start() {
        LogUtil.i("RUM", TAG + " [start] start");
        // Each call creates a new Timer with its own background thread; the first check runs one
        // second after start() and then every second.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mIndex++;
                // One timestamp per tick is used for every unit, so all units are judged against
                // the same moment.
                long startTime = System.currentTimeMillis();
                synchronized (this) {
                    if (mCycleTimeCallbackImplUnitList.size() > 0) {
                        Iterator<TimeCallbackImplUnit> iterator = mCycleTimeCallbackImplUnitList.iterator();
                        while (iterator.hasNext()) {
                            TimeCallbackImplUnit timeCallbackImplUnit = iterator.next();
                            long interval = timeCallbackImplUnit.getInterval();
                            long startTime2 = timeCallbackImplUnit.getStartTime();
                            // result1 counts whole intervals elapsed and result2 is the leftover
                            // in milliseconds. A unit fires when at least one interval has passed
                            // and the leftover is at most one second. Example: with interval 5 s,
                            // elapsed 5003 ms gives result1 1 and result2 3, so it fires. Elapsed
                            // 6200 ms leaves 1200, so it waits for the 10000–11000 ms window.
                            long result1 = (startTime - startTime2) / (interval * 1000);
                            long result2 = (startTime - startTime2) % (interval * 1000);
                            if (result1 >= 1 && result2 <= 1000) {
                                timeCallbackImplUnit.getTimeCallbackImpl().onTimeCallback(System.currentTimeMillis());
                                // Restarting from the tick time rather than the due time means the
                                // next firing is measured from this tick.
                                timeCallbackImplUnit.setStartTime(startTime);
                            }
                        }
                    }
                    // An index loop is used so a fired unit can be removed from the list in place.
                    for (int i = 0; i<mSingleTimeCallbackImplUnitList.size(); i++) {
                        TimeCallbackImplUnit timeCallbackImplUnit = mSingleTimeCallbackImplUnitList.get(i);
                        long interval = timeCallbackImplUnit.getInterval();
                        long startTime2 = timeCallbackImplUnit.getStartTime();
                        long result1 = (startTime - startTime2) / (interval * 1000);
                        long result2 = (startTime - startTime2) % (interval * 1000);
                        LogUtil.i("RUM", TAG + " [start] interval=" + interval + ", curTime=" + startTime +
                                ", startTime=" + startTime2 + ", result1=" + result1 +", result2=" + result2);
                        if (result1 >= 1 && result2 <= 1000) {
                            LogUtil.i("RUM", TAG + " [start] interval=" + interval + "回调");
                            timeCallbackImplUnit.getTimeCallbackImpl().onTimeCallback(System.currentTimeMillis());
                            mSingleTimeCallbackImplUnitList.remove(timeCallbackImplUnit);
                            // Removing shifts the following unit into index i, so stepping back
                            // keeps that unit from being skipped.
                            i--;
                        }
                    }
                }
            }
        }, 1000, 1000);
    }
}
