/*
 * Keeps DaemonService running while every app activity is stopped, and stops it when an activity
 * starts again. init, which needs an Activity, stores a weak reference to it and creates the
 * handler, lifecycle callbacks and notification channel once; enable then registers the callbacks
 * on the Application. The callbacks count started activities in layerCnt, and a check one second
 * after the count reaches zero starts the service if the count is still at zero or below. disable
 * unregisters the callbacks and stops the service. All state is static and is shared with
 * DaemonService through FG_MSG, isBackgroundAudioOn, NOTICE_ID and the channel id.
 */
package com.netease.ntunisdk.kas;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class DaemonUtil {
    static final String ACTION_STOP_SELF = "STOP_SELF";
    private static final String TAG = DaemonUtil.class.getSimpleName();
    /**
     * Derived only from the class name, so it is the same on every run; it is the notification id
     * for startForeground and cancel, and the permission request code in init.
     */
    public static final int NOTICE_ID = Math.abs(TAG.hashCode());
    private static final String CHANNEL_ID = "orbit-kas";
    private static WeakReference<Context> ctxRef;
    private static Handler mainHandler;
    private static NotificationChannel channel;
    private static KasLc lc;
    /**
     * Starts at 1, so the count reaches 0 only after one more stop than start since registration:
     * start A gives 2, stop A gives 1, stop B gives 0.
     */
    private static int layerCnt = 1; //!!! 增加层计数
    /**
     * Set when the delayed check starts the service, so onActivityStarted sends a stop only after
     * a start was issued.
     */
    private static boolean didCallService = false;
    /**
     * Set once the activity given to init is destroyed and never cleared, so from then on the
     * delayed check never starts the service.
     */
    private static boolean destroyed = false;
    private static boolean enable = false;
    static String FG_MSG = null;
    static boolean isBackgroundAudioOn = true;

    /**
     * Setup runs only on the first call that passes both checks. If kas_data_sync is 0 or below,
     * or ctx is not an Activity, the call returns false and stores nothing, so a later call can
     * try again.
     */
    public static boolean init(Context ctx) {
        if (ctxRef == null) {
            Log.i(TAG, "init: " + ctx);

            if (isKasSyncDisabled(ctx)) {
                Log.w(TAG, "kas sync disabled");
                return false;
            }

            if (!(ctx instanceof Activity)) {
                Log.e(TAG, "your context [" + ctx + "] is not an Activity instance! backgroundalive will not work");
                return false;
            }

            ((Activity) ctx).requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, DaemonUtil.NOTICE_ID);

            ctxRef = new WeakReference<>(ctx);
            mainHandler = new Handler(Looper.getMainLooper());
            lc = new KasLc();

            //do first
            createNotificationChannel(ctx);
        }

        enable();

        return true;
    }

    /**
     * Defaults to 1. If the meta-data bundle is null or the lookup throws, the exception is caught
     * and b stays 1, so only an explicit value of 0 or below disables the feature.
     */
    private static boolean isKasSyncDisabled(Context ctx) {
        int b = 1;
        try {
            PackageManager manager = ctx.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            b = appInfo.metaData.getInt("kas_data_sync", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b <= 0;
    }

    static void enable() {
        if (inited() && enable == false && ctxRef.get() != null) {
            Log.i(TAG, "enable");
            registerLc(ctxRef.get());
            enable = true;
        }
    }

    public static void disable() {
        if (inited() && enable == true && ctxRef.get() != null) {
            Log.i(TAG, "disable");
            unregisterLc(ctxRef.get());
            DaemonUtil.stop(ctxRef.get());
            enable = false;
        }
    }

    public static boolean inited() {
        return ctxRef != null;
    }

    /**
     * Creates the channel at most once per process and returns its id even below Android 8, where
     * no channel is created; IMPORTANCE_NONE keeps the notification out of sight.
     */
    static String createNotificationChannel(Context ctx) {
        if (channel == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_ID,
                        NotificationManager.IMPORTANCE_NONE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager service = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);
            }
        }
        return CHANNEL_ID;
    }

    static int getResId(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    /**
     * Formats the string named key with the app_name string as its argument. A missing key gives
     * an empty string, and a missing app_name formats with an empty name.
     */
    static String getTextWithAppName(Context ctx, String key) {
        int appResId = getResId(ctx, "app_name", "string");
        String app = appResId <= 0 ? "" : ctx.getString(appResId);
        int resId = getResId(ctx, key, "string");
        if (resId <= 0) return "";
        return ctx.getString(resId, app);
    }

    static String getText(Context ctx, String key) {
        int resId = getResId(ctx, key, "string");
        if (resId <= 0) return "";
        return ctx.getString(resId);
    }

    /**
     * From Android 8 the start must be a foreground start, which DaemonService answers by calling
     * startForeground in onCreate; exceptions are only printed.
     */
    public static void start(Context ctx) {
        try {
            Intent intent = new Intent(ctx, DaemonService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public static void stop(Context ctx) {
        try {
            Intent stop = new Intent(ctx, DaemonService.class);
            stop.setAction(DaemonUtil.ACTION_STOP_SELF);
            ctx.startService(stop);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private static void registerLc(Context ctx) {
        if (ctx instanceof Application) {
            ((Application)ctx).registerActivityLifecycleCallbacks(lc);
        } else if (ctx instanceof Activity) {
            ((Activity)ctx).getApplication().registerActivityLifecycleCallbacks(lc);
        }
    }

    private static void unregisterLc(Context ctx) {
        if (ctx instanceof Application) {
            ((Application)ctx).unregisterActivityLifecycleCallbacks(lc);
        } else if (ctx instanceof Activity) {
            ((Activity)ctx).getApplication().unregisterActivityLifecycleCallbacks(lc);
        }
    }

    public static void setForegroundMessage(final String fg_msg) {
        FG_MSG = fg_msg;
    }

    public static void SetBackgroundAudioOn(boolean is_background_audio_on) {
        isBackgroundAudioOn = is_background_audio_on;
    }

    private final static class KasLc implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {
            layerCnt++;
            Log.i(TAG, "onActivityStarted(" + layerCnt + "), " + activity);
            if (didCallService) {
                Log.i(TAG, "to stop service");
                DaemonUtil.stop(activity);
                didCallService = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {
            layerCnt--;
            Log.i(TAG, "onActivityStopped(" + layerCnt + "), " + activity);
            // If an activity starts within the second, the count is back above 0 and the delayed
            // check does nothing.
            if (layerCnt <= 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed == false && layerCnt <= 0) {
                            Log.i(TAG, "to start service(" + layerCnt + ")");
                            DaemonUtil.start(activity);
                            didCallService = true;
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        /**
         * Only the activity stored by init stops the service and sets destroyed; other activities
         * are only logged.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed: " + activity);
            if (ctxRef != null && ctxRef.get() == activity) {
                DaemonUtil.stop(activity);
                destroyed = true;
            }
        }
    }

    /**
     * Stores the wall-clock time of the last timeout in the kas_timeout preferences; apply writes
     * asynchronously.
     */
    static void writeOnTimeout(Context ctx) {
        ctx.getSharedPreferences("kas_timeout", Context.MODE_PRIVATE)
                .edit().putLong("last_timestamp", System.currentTimeMillis()).apply();
    }
}
