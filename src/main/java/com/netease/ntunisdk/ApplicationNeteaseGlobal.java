/*
 * Overrides the SDK application hooks for the "netease_global" channel; attach only logs, while
 * create also initializes MpayOverseaApplication with the given context.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.netease.mpay.oversea.MpayOverseaApplication;
import com.netease.ntunisdk.base.SdkApplication;

public class ApplicationNeteaseGlobal extends SdkApplication {

    private final static String TAG = "UniSDK netease_global";

    public ApplicationNeteaseGlobal(Context context) {
        super(context);
    }

    @Override
    public String getChannel() {
        return "netease_global";
    }

    @Override
    public void handleOnApplicationAttachBaseContext(Context context, Application application) {
        Log.d(TAG, "handleOnApplicationAttachBaseContext...");
    }

    @Override
    public void handleOnApplicationOnCreate(Context context, Application application) {
        Log.d(TAG, "handleOnApplicationOnCreate...");
        // Any Throwable from that initialization, including an error for a missing class, is
        // printed and swallowed so app creation goes on.
        try {
            MpayOverseaApplication.onCreate(context);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
}
