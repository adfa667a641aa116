/*
 * Abstract per-channel Application helper: built with a context, it reports its channel name and
 * receives attachBaseContext and onCreate together with the Application.
 */
package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

/**
 * A channel's share of the app's Application: the config asset's APPLICATION_CLASS names the main
 * channel's one, and the app hands it the application hooks.
 */
public abstract class SdkApplication {
    /**
     * The context given at construction, kept for subclasses.
     */
    protected Context myCtx;

    public SdkApplication(Context context) {
        myCtx = context;
    }

    public abstract String getChannel();

    public abstract void handleOnApplicationAttachBaseContext(Context context, Application application);

    public abstract void handleOnApplicationOnCreate(Context context, Application application);
}
