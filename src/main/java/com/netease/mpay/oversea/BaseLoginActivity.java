/*
 * Lifecycle contract for a screen run inside a host activity: the host forwards each Activity
 * callback to the matching method here, and attach hands over the Activity the screen works in.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A screen that MpayActivityStub hosts: the stub creates it from the "class_name" extra and hands
 * it the activity and its lifecycle.
 */
public abstract class BaseLoginActivity {

    public abstract void attach(Activity activity);

    /**
     * Takes the Activity's saved state bundle; saveState and onRestoreExtras deal with the same
     * kind of bundle going out and coming back.
     */
    public abstract void onCreateState(Bundle savedInstanceState);

    public abstract void saveState(Bundle outState);

    public abstract void onRestoreExtras(Bundle savedInstanceState);

    public abstract void onStart();

    public abstract void onRestart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onWindowFocusChanged(boolean hasFocus);

    /** True when the screen took the back key. */
    public abstract boolean onBackPressed();

    public abstract void onActivityResultHandled(int requestCode, int resultCode, Intent data);

    /** Whether back may close the loading dialog shown over this screen. */
    public boolean canDismiss() {
        // False by default, so the loading dialog stays on screen until a subclass overrides this.
        return false;
    }
}
