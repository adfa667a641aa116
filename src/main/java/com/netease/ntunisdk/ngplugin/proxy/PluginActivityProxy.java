/*
 * Activity subclass that only holds the activity it was built with and hands it back.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Activity;

/** The activity a skin's screens run in; it stands for the game's own activity, which it wraps. */
public class PluginActivityProxy extends Activity {
    private final Activity originActivity;

    /**
     * Created with new rather than launched, so the system never attaches it. Callers reach the
     * real activity through getOriginActivity.
     */
    public PluginActivityProxy(Activity originActivity) {
        this.originActivity = originActivity;
    }

    public Activity getOriginActivity() {
        return originActivity;
    }
}
