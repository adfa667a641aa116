// Stand-in for the GearUP booster SDK (com.gearup.booster.sdk.GUBooster): talks to the booster app by intents, as far as this device has it.
package com.gearup.booster.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import booster.api.CheckCallback;

import java.util.HashSet;
import java.util.Set;

public final class GUBooster {
    /** The booster app's package. */
    public static final String PACKAGE = "com.gearup.booster";
    /** The extra the booster app puts on the intent that starts a game. */
    public static final String EXTRA_FROM_BOOSTER = "gearup_from_booster";

    private static final Set<String> boosted = new HashSet<>();

    private GUBooster() {
    }

    public static boolean isLaunchedFromBooster(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FROM_BOOSTER, false);
    }

    public static boolean isBoosterInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Hands the game id to the booster app; false when it is not installed. */
    public static boolean boost(Activity activity, String gid) {
        if (!isBoosterInstalled(activity)) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("gearup://boost?gid=" + gid)).setPackage(PACKAGE));
        boosted.add(gid);
        return true;
    }

    /** 1 while a boost started here runs for gid, 0 when none does, -1 without the booster app. */
    public static void checkBoosting(Context context, final String gid, final CheckCallback callback, Handler handler) {
        final int result = !isBoosterInstalled(context) ? -1 : boosted.contains(gid) ? 1 : 0;
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckBoosting(result);
            }
        });
    }

    /** The store page of the booster app, tagged with the game's scene. */
    public static void navigateDownloadBooster(Activity activity, int scene) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + PACKAGE + "&scene=" + scene)));
    }
}
