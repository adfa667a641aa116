/*
 * Keeps events in the local database under a size cap and uploads them per project in batches.
 * saveEvent inserts an event and then trims the table down to maxCacheItems. uploadLogs first
 * deletes events older than expireTime, then has uploadProject read up to maxItemsOneRound events
 * for each project. uploadProject sends them through DrpfTask in slices of uploadBatch and deletes
 * a slice only when its request returns without throwing. isCacheEmpty gives the alarmer its
 * signal to stop.
 */
package com.netease.mcount.drpf;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.DRPFAgent;
import com.netease.mcount.server.ApiCallException;
import com.netease.mcount.server.task.DrpfTask;
import com.netease.mcount.storage.db.DrpfDbManager;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;
import com.netease.mcount.util.ReportParams;

import java.util.List;
import java.util.Set;

public abstract class DRPFEventController {

    public static void saveEvent(Context context, DrpfEvent drpfEvent) {
        try {
            DrpfDbManager.getInstance(context).insertEvent(drpfEvent);

            // delete the excessive part.

            DRPFConfig config = DRPFAgent.getInst().getConfig();
            // With 10005 stored events and a cap of 10000, extra is 5 and trimEvents receives 5.
            // When the count is at or under the cap, nothing is trimmed.
            long count = DrpfDbManager.getInstance(context).countEvents();
            long extra = count - config.maxCacheItems;
            if (extra > 0) {
                DrpfDbManager.getInstance(context).trimEvents(extra);
            }
        } catch (Exception e) {
            // Failures are only logged, so callers never learn that a save or trim failed.
            DebugLog.logException(e);
        }

    }

    /**
     * Not wrapped in a try, so exceptions from the expiry delete reach the caller. The cutoff
     * converts expireTime from seconds to ms: the default 604800 s removes events from before now
     * minus 604800000 ms.
     */
    public static void uploadLogs(final Context context) {
        DRPFConfig config = DRPFAgent.getInst().getConfig();
        // 1. delete events older than the configured expire time
        DrpfDbManager.getInstance(context).deleteEventsBefore(CommonUtils.getCorrectedTimeMillis() -
                config.expireTime * 1000);

        // 2. upload logs
        Set<String> projects = DRPFAgent.getInst().getProjects();
        DebugLog.logDebug("DRPFEventController: projects: " + projects);
        for (String project : projects) {
            uploadProject(context, config, project);
        }
    }

    private static void uploadProject(Context context, DRPFConfig config, String project) {
        DebugLog.logDebug("DRPFEventController: uploadLogsImpl: " + project);
        // Empty or null project names are skipped without touching the database.
        if (TextUtils.isEmpty(project)) {
            DebugLog.logDebug("DRPFEventController: uploadLogsImpl: project is empty");
            return;
        }

        String url = ReportParams.getDrpfUrl(project);
        if (TextUtils.isEmpty(url)) {
            DebugLog.logDebug("DRPFEventController: uploadLogsImpl: url is empty");
            return;
        }

        // Caps one round per project, so a larger backlog is left for later scheduled runs.
        List<DrpfEvent> allEvents = DrpfDbManager.getInstance(context).queryEventsByProject(project, config.maxItemsOneRound);
        if (null == allEvents || allEvents.isEmpty()) {
            return;
        }
        int size = allEvents.size();
        int start = 0, end;
        int step = config.uploadBatch;
        // With 120 events and a batch of 50, the slices are [0,50), [50,100) and [100,120). start
        // advances even when a slice fails, so a failed slice stays stored and is retried in a
        // later round.
        while (start < size) {
            end = start + step;
            try {
                List<DrpfEvent> events = allEvents.subList(start, Math.min(end, size));
                // upload the current part.
                new DrpfTask(url, events).execute();

                // delete the current part from db if success and not throw error.
                DrpfDbManager.getInstance(context).deleteEvents(events);
            } catch (ApiCallException e) {
                // A failed request skips the delete, so those events remain in the database.
                DebugLog.logError("DRPFEventController: uploadLogs: ApiCallException: " + e.getDetailMessage());
                // continue to upload the next part
            } catch (Exception e) {
                DebugLog.logException(e);
            }
            start = end;
        }
    }

    public static boolean isCacheEmpty(Context context) {
        return DrpfDbManager.getInstance(context).countEvents() <= 0;
    }
}
