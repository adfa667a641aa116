// Stand-in for the maker's push client (PushManager): no push server; the device token is made once and kept in the app's preferences, and handed to the app's push receiver.
package com.netease.pushclient;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    private static final String TAG = "NGPush";
    private static final String PREFS = "ngpush";

    public interface PushManagerCallback {
        void onInitSuccess();

        void onInitFailed(String msg);
    }

    private static Context sContext = null;
    private static int sStartedActivities = 0;

    static Context context() {
        return sContext;
    }

    static boolean isAppForeground() {
        return sStartedActivities > 0;
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Registers the device: a new token is made on the first run and sent to the push receiver. */
    public static void init(Context context, PushManagerCallback callback) {
        sContext = context.getApplicationContext();
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("token", token).apply();
            sContext.sendBroadcast(new Intent(PushClientReceiver.ACTION_NEW_TOKEN).setPackage(sContext.getPackageName())
                    .putExtra(PushClientReceiver.EXTRA_TOKEN, token));
        }
        callback.onInitSuccess();
    }

    public static void startService() {
        Log.i(TAG, "push service started for " + sContext.getPackageName());
    }

    /** Follows whether an activity of the app is started, which decides if messages show in the foreground. */
    public static void applicationLifeListen(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { sStartedActivities++; }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { sStartedActivities--; }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static String getToken() {
        return sContext == null ? null : prefs().getString("token", null);
    }

    /** Counts an opened notification that the intent carries. */
    public static void autoClickReport(Activity activity, Intent intent) {
        NotifyMessage message = NotifyMessage.getFrom(intent);
        if (message != null) {
            prefs().edit().putInt("clicks", prefs().getInt("clicks", 0) + 1).apply();
            Log.i(TAG, "clicked " + message.getReqid());
        }
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    /** Adds the account to the device's bound accounts, or makes it the only one. */
    public static void bindAccount(String account, boolean isAlias, boolean replaceLastAccount) {
        String key = isAlias ? "aliases" : "accounts";
        Set<String> accounts = replaceLastAccount ? new HashSet<String>() : new HashSet<>(prefs().getStringSet(key, new HashSet<String>()));
        accounts.add(account);
        prefs().edit().putStringSet(key, accounts).apply();
    }

    public static boolean checkNotifySetting() {
        return sContext.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static void goToNotificationSetting() {
        sContext.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, sContext.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
