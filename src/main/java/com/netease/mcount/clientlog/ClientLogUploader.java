/*
 * Static operations on the event database of each pair. cacheLog inserts an event and trims the
 * table to maxCacheItems. isCacheEmpty feeds ClientLogAlarmer's stop decision. uploadLogs sends
 * one round in batches and deletes what was sent. cleanupLogs applies the enabled flag, expiry and
 * excluded keys. Each reads the current ClientLogServerConfig through ClientLogConfigs.loadConfig.
 */
package com.netease.mcount.clientlog;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.model.ClientEvent;
import com.netease.mcount.server.ApiCallException;
import com.netease.mcount.server.task.EventBatchTask;
import com.netease.mcount.storage.db.McountDbManager;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;

import java.util.List;

public abstract class ClientLogUploader {
    public static void cacheLog(Context context, String appKey, String bizKey, ClientEvent event) {
        try {
            McountDbManager dbManager = McountDbManager.getInstance(context, appKey, bizKey);
            dbManager.insertEvent(event);
            ClientLogServerConfig options = ClientLogConfigs.getInstance(appKey, bizKey).loadConfig(context);
            // For example, with maxCacheItems 10000 and 10003 rows after the insert, 3 rows are
            // trimmed.
            long toTrimSize = dbManager.countEvents() - options.maxCacheItems;
            if (toTrimSize > 0) {
                dbManager.trimEvents(toTrimSize);
            }
        } catch (Exception e) {
            // A failed insert or trim is only logged; the caller is not told.
            DebugLog.logException(e);
        }
    }

    public static boolean isCacheEmpty(Context context, String appKey, String bizKey) {
        McountDbManager dbManager = McountDbManager.getInstance(context, appKey, bizKey);
        return dbManager.countEvents() <= 0;
    }

    public static void uploadLogs(Context context, String appKey, String bizKey) {
        ClientLogServerConfig options = ClientLogConfigs.getInstance(appKey, bizKey).loadConfig(context);
        // When Wi-Fi is required and missing, nothing is deleted or sent, so events wait for a
        // later tick.
        if (options.uploadOnlyWifi && !CommonUtils.isWifiConnected(context)) {
            DebugLog.logDebug(appKey, bizKey, "logs can only be uploaded in wifi.");
            return;
        }
        McountDbManager dbManager = McountDbManager.getInstance(context, appKey, bizKey);
        long expireTimeInSeconds = options.expireTime;
        // With the default 604800 s expiry, events older than 7 days by the corrected clock are
        // removed before the round is read.
        dbManager.deleteEventsBefore(CommonUtils.getCorrectedTimeMillis() - expireTimeInSeconds * 1000);
        List<ClientEvent> events = dbManager.getEvents(options.maxItemsOneRound);
        // When the round holds no events, the whole table is also cleared.
        if (events == null || events.isEmpty()) {
            dbManager.deleteAllEvents();
            return;
        }
        int size = events.size(), step = options.uploadBatch;
        // For example, 100 events with uploadBatch 50 are sent as [0,50) and [50,100); a failing
        // batch is logged and skipped while later batches still go out.
        for (int i = 0; i < size; i += step) {
            try {
                List<ClientEvent> t = events.subList(i, Math.min(i + step, size));
                new EventBatchTask(context, appKey, bizKey, t).send();
                // Deletion happens only after send returns, so a batch that throws stays cached
                // for the next round.
                dbManager.deleteEvents(t);
            } catch (ApiCallException e) {
                DebugLog.logError(appKey, bizKey, "uploadLogs: ApiCallException: " + e.getDetailMessage());
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }

    public static void cleanupLogs(Context context, String appKey, String bizKey) {
        ClientLogServerConfig options = ClientLogConfigs.getInstance(appKey, bizKey).loadConfig(context);
        // A disabled config removes every cached event.
        if (!options.enabled) {
            McountDbManager.getInstance(context, appKey, bizKey).deleteAllEvents();
            return;
        }
        McountDbManager.getInstance(context, appKey, bizKey).deleteEventsBefore(CommonUtils.getCorrectedTimeMillis() - options.expireTime * 1000);
        List<String> keys = options.excludedKeys;
        if (keys == null || keys.isEmpty()) {
            return;
        }
        for (String key : keys) {
            // Empty keys are skipped; each other excluded key removes the stored events that match
            // it.
            if (TextUtils.isEmpty(key)) continue;
            McountDbManager.getInstance(context, appKey, bizKey).deleteEventsByKey(key);
        }
    }
}
