/*
 * One callback method, called once per named click; the implementer receives the three values and
 * returns nothing.
 */
package com.netease.mcount;

import java.util.Map;

/**
 * Told of each click that the auto-tracker names: the page, the clicked view's name and the page
 * helper's track properties (may be null).
 */
public interface ViewClickListener {
    void onViewClicked(String pageName, String clickName, Map trackProperties);
}
