/*
 * Drives periodic upload of cached client logs for each appKey/bizKey pair, using one scheduler
 * thread shared by all pairs. start launches a fixed-delay task whose first tick runs at once.
 * Each tick stops the task when the cache is empty; otherwise it uploads and calls schedule, which
 * starts a task only when none is set. start, stop and schedule share the alarmTask field and are
 * synchronized on the instance, so each pair tracks at most one task.
 */
package com.netease.mcount.clientlog;

import android.content.Context;

import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ClientLogAlarmer {
    /**
     * A single thread serves every pair, so a slow upload delays the ticks of all the others.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final Map instances = new ConcurrentHashMap();
    private final String appKey;
    private final String bizKey;
    private volatile Future alarmTask;

    private ClientLogAlarmer(String appKey, String bizKey) {
        this.appKey = appKey;
        this.bizKey = bizKey;
    }

    private void tick(Context context) {
        try {
            // The interval is in milliseconds and is read on every tick, so schedule uses the
            // current configuration.
            long interval = ClientLogConfigs.getInstance(appKey, bizKey).loadConfig(context).uploadInterval;
            // 本地缓存是否为空，如果为空可以停表
            if (ClientLogUploader.isCacheEmpty(context, appKey, bizKey)) {
                // 日志缓存为空，停表
                ClientLogAlarmer.getInstance(appKey, bizKey).stop(context);
            } else {
                ClientLogUploader.uploadLogs(context, appKey, bizKey);
                // schedule returns at once while alarmTask is set, which holds whenever this tick
                // comes from a task that is still tracked.
                ClientLogAlarmer.getInstance(appKey, bizKey).schedule(context, interval);
            }
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }

    public synchronized void start(Context context) {
        // Repeated calls are ignored while a task exists; the initial delay of 0 makes the first
        // tick run immediately.
        if (alarmTask != null) {
            return;
        }
        log("startAlarmTask is called! ");
        try {
            long interval = ClientLogConfigs.getInstance(appKey, bizKey).loadConfig(context).uploadInterval;
            // scheduleWithFixedDelay rejects an interval of 0 or less; the exception is logged and
            // alarmTask stays null.
            alarmTask = scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    tick(context);
                }
            }, 0L, interval, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }

    public static ClientLogAlarmer getInstance(String appKey, String bizKey) {
        String key = CommonUtils.joinKeys(appKey, bizKey);
        // The check is repeated inside the lock, so two threads racing on a new key still end up
        // with the same instance.
        if (!instances.containsKey(key)) {
            synchronized (instances) {
                if (!instances.containsKey(key)) {
                    instances.put(key, new ClientLogAlarmer(appKey, bizKey));
                }
            }
        }
        return (ClientLogAlarmer) instances.get(key);
    }

    public synchronized void stop(Context context) {
        log("cancelAlarmTask is called! ");
        try {
            if (alarmTask != null) {
                // Cancelling with interruption can stop a tick in the middle of an upload; setting
                // the field to null lets start or schedule create a new task later.
                alarmTask.cancel(true);
                alarmTask = null;
            }
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }

    private synchronized void schedule(Context context, long interval) {
        if (alarmTask != null) {
            return;
        }
        log("scheduleAlarmTask is called! ");
        try {
            // Unlike start, this waits a full interval before the first tick.
            alarmTask = scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    tick(context);
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }

    private void log(String log) {
        DebugLog.logDebug(appKey, bizKey, "ClientLogAlarmer: " + log);
    }
}
