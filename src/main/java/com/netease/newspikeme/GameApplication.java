/*
 * Forwards the Application's two early callbacks to a channel SdkApplication, then prepares the
 * WebView directory and starts AppsFlyer. The channel object is created in attachBaseContext, the
 * earliest hook, and kept for onCreate; when SdkMgr returns null, both forwards are skipped.
 */
package com.netease.newspikeme;

import android.app.Application;
import android.content.Context;

import com.netease.advertSdk.SdkAppsflyer;
import com.netease.messiah.WebViewUtil;
import com.netease.ntunisdk.base.SdkApplication;
import com.netease.ntunisdk.base.SdkMgr;

/**
 * The app's Application: gives the main channel's SdkApplication (named in the config asset) the
 * application hooks, sets up the WebView data directory of this process and starts AppsFlyer from
 * its asset appsflyer_data.
 */
public class GameApplication extends Application {
    private SdkApplication channelApplication;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        channelApplication = SdkMgr.createApplication(base);
        if (channelApplication != null) {
            channelApplication.handleOnApplicationAttachBaseContext(base, this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the channel's onCreate hook and the AppsFlyer start.
        WebViewUtil.handleWebViewDir(this);
        if (channelApplication != null) {
            channelApplication.handleOnApplicationOnCreate(this, this);
        }
        SdkAppsflyer.appsFlyerInit(this);
    }
}
