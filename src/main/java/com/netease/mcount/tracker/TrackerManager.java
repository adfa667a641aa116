/*
 * Keeps a process-wide registry that maps registered Activities, keyed by hashCode, to an
 * ITrackerHelper, so code holding only a Context can find the helper for its screen. register adds
 * or replaces an entry, unregister drops it, and getHelper resolves one; all callers share the map
 * through the getInstance singleton.
 */
package com.netease.mcount.tracker;

import android.app.Activity;
import android.content.Context;

import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mcount.util.DebugLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerManager {
    private static volatile TrackerManager instance;

    /**
     * The volatile field lets the unlocked first read see a fully built instance, and the second
     * check inside the lock stops two threads that both saw null from each creating one.
     */
    public static TrackerManager getInstance() {
        if (instance == null) {
            synchronized (TrackerManager.class) {
                if (instance == null) {
                    instance = new TrackerManager();
                }
            }
        }
        return instance;
    }


    private final Map activityHelpers = new ConcurrentHashMap();

    private TrackerManager() {

    }

    /**
     * Returns null for non-Activity contexts and finishing Activities; an Activity that implements
     * ITrackerHelper is returned itself, and the map is used only otherwise.
     */
    public ITrackerHelper getHelper(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return null;
        }
        return activity instanceof ITrackerHelper ? (ITrackerHelper) activity : (ITrackerHelper) activityHelpers.get(activity.hashCode());
    }

    public void register(Activity activity, ITrackerHelper helper) {
        if (activity == null || activity.isFinishing() || helper == null) {
            return;
        }
        Integer key = activity.hashCode();
        if (activityHelpers.containsKey(key)) {
            DebugLog.logDebug("ITrackerManager: updated: " + activity.getClass().getSimpleName() + " " + key);
        } else {
            DebugLog.logDebug("ITrackerManager: new: " + activity.getClass().getSimpleName() + " " + key);
        }
        // Registering the same Activity again replaces its earlier helper.
        activityHelpers.put(key, helper);
    }

    public void unregister(Activity activity) {
        if (activity == null) {
            return;
        }
        Integer key = activity.hashCode();
        if (activityHelpers.remove(key) != null) {
            DebugLog.logDebug("ITrackerManager: removed: " + activity.getClass().getSimpleName() + " " + key);
        } else {
            DebugLog.logDebug("ITrackerManager: not existed: " + activity.getClass().getSimpleName() + " " + key);
        }
    }
}
