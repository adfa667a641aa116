/*
 * Holds one shared static session. takeSession returns it and clears the field, so a stored
 * session reaches at most one caller.
 */
package com.netease.mpay.oversea;

import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public abstract class CustomTabsSessionHolder extends CustomTabsServiceConnection {
    private static CustomTabsSession session;

    public static CustomTabsSession takeSession() {
        CustomTabsSession result = session;
        session = null;
        return result;
    }
}
