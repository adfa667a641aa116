/*
 * Opens one URL in a Custom Tab. openBrowserOrFallback finds a browser package that supports
 * Custom Tabs. It then either launches at once, using any session taken from
 * CustomTabsSessionHolder, or, with needBind, binds to that browser's service and launches when it
 * connects. client, session and serviceConnection are shared by both paths, and unbind releases
 * the binding.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class CustomTabOpener {
    private CustomTabsClient client;
    private CustomTabsSession session;
    private Uri url;
    private CustomTabsServiceConnection serviceConnection;

    public CustomTabOpener(String url) {
        this.url = Uri.parse(url);
    }

    /**
     * Sharing is turned off, the title is hidden and a 500 px initial height is requested. The
     * intent is pinned to packageName only when one was found; otherwise the system picks the
     * handler.
     */
    private void launchBrowser(Activity activity, String packageName) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        CustomTabsIntent intent = builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setShowTitle(false)
                .setInitialActivityHeightPx(500)
                .setCloseButtonPosition(CustomTabsIntent.CLOSE_BUTTON_POSITION_END).build();
        if (!TextUtils.isEmpty(packageName)) {
            Logger2.log("open browser:" + packageName);
            intent.intent.setPackage(packageName);
        }
        intent.launchUrl(activity, url);
    }

    public boolean openBrowser(Activity activity) {
        return openBrowserOrFallback(activity, false);
    }

    public boolean openBrowserOrFallback(Activity activity,boolean needBind){
        // May be null or empty when no browser supports Custom Tabs; the direct path still
        // launches, but bindService refuses.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if(needBind){
            return bindService(activity, packageName);
        }
        // The session is taken out of the holder, so it serves this launch only.
        session = CustomTabsSessionHolder.takeSession();
        try {
            launchBrowser(activity, packageName);
            return true;
        } catch (Exception e) {
            try {
                unbind(activity);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    public void unbind(Activity activity) {
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
        }
    }
    private boolean bindService(final Activity activity, final String packageName) {
        // client stays set until the service disconnects, so binding again while connected is
        // refused.
        if (client != null) {
            return false;
        }
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            serviceConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client1) {
                    System.out.println("customTabEvent:onCustomTabsServiceConnected");
                    client = client1;
                    // Navigation events are only printed.
                    session = client.newSession(new CustomTabsCallback() {
                        @Override
                        public void onNavigationEvent(int navigationEvent, Bundle extras) {
                            super.onNavigationEvent(navigationEvent, extras);
                            System.out.println("onNavigationEvent:" + navigationEvent);
                        }
                    });
                    launchBrowser(activity, packageName);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing client lets a later bindService call bind again.
                    client = null;
                }
            };

            CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection);
            // true means the bind was requested; the tab opens later, once the service connects.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
