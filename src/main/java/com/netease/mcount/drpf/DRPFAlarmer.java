/*
 * Drives the periodic upload of cached events on one shared background thread. startAlarmTask
 * schedules uploadOrSchedule to run at once and then again after each configured upload interval.
 * Each run either uploads through DRPFEventController or, when the cache is empty, cancels itself.
 * alarmFuture is the shared state: it is non-null while a task is scheduled, which blocks a second
 * start, and cancelAlarmTask clears it so a later start can schedule again.
 */
package com.netease.mcount.drpf;

import android.content.Context;

import com.netease.mcount.DRPFAgent;
import com.netease.mcount.util.DebugLog;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DRPFAlarmer {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    private static volatile DRPFAlarmer instance;

    private volatile Future alarmFuture;

    /**
     * Static, so every instance shares this one thread and all scheduled runs execute one at a
     * time.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * The interval is read only here, so a later config change applies only after a cancel and a
     * new start. With the default 10000 ms, the first run is immediate and each later run starts
     * 10 s after the previous one ends.
     */
    public synchronized void startAlarmTask(final Context context) {
        if (this.alarmFuture != null) {
            return; // already started, need not started again.
        }

        DebugLog.logDebug("DRPFAlarmer: startAlarmTask is called! ");
        try {
            final DRPFConfig config = DRPFAgent.getInst().getConfig();
            final long interval = config.uploadInterval;
            // A non-positive interval makes scheduleWithFixedDelay throw, which the catch logs,
            // and alarmFuture then stays null.
            this.alarmFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    uploadOrSchedule(context);
                }
            }, 0, interval, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }
    public static DRPFAlarmer getInstance() {
        if (instance == null) {
            synchronized (DRPFAlarmer.class) {
                if (instance == null) {
                    instance = new DRPFAlarmer();
                }
            }
        }
        return instance;
    }


    public synchronized void cancelAlarmTask(final Context context) {
        DebugLog.logDebug("DRPFAlarmer: cancelAlarmTask is called! ");
        try {
            if (alarmFuture != null) {
                // Passing true interrupts a run in progress, and nulling the field lets
                // startAlarmTask schedule again.
                alarmFuture.cancel(true);
                alarmFuture = null;
            }
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }

    /**
     * Unlike startAlarmTask, this waits one interval before the first run. It returns at once
     * while a task is held, which is the case when a periodic run calls it.
     */
    private synchronized void scheduleAlarmTask(final Context context, long interval) {

        if (this.alarmFuture != null) {
            return; // already started, need not started again.
        }

        DebugLog.logDebug("DRPFAlarmer: scheduleAlarmTask is called! ");
        try {
            this.alarmFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    uploadOrSchedule(context);
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }

    private void uploadOrSchedule(final Context context) {
        try {
            DRPFConfig config = DRPFAgent.getInst().getConfig();
            long interval = config.uploadInterval;
            if (DRPFEventController.isCacheEmpty(context)) {
                // nothing left to upload, stop the periodic task
                getInstance().cancelAlarmTask(context);
            } else {
                DRPFEventController.uploadLogs(context);
                getInstance().scheduleAlarmTask(context, interval);
            }
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }
}
