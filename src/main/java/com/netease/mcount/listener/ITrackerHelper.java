/*
 * Contract answered for each page: key and tag decide whether the page matches the tracker, name
 * and properties label the page's events, and isIgnored flags a page.
 */
package com.netease.mcount.listener;

import android.content.Context;

import java.util.Map;

/**
 * Names a tracked page: the activity itself or a helper registered with TrackerManager. Only pages
 * whose key and tag match the tracker's are tracked.
 */
public interface ITrackerHelper {
    String getAppKey();

    String getLibTag();

    String getTrackName(Context context);

    /** Extra fields for the page's events; may be null. */
    Map getTrackProperties(Context context);

    boolean isIgnored();
}
