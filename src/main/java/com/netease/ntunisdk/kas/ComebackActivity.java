/*
 * A trampoline activity that relaunches the app through its own launch intent and then finishes,
 * so nothing of it stays on screen.
 */
package com.netease.ntunisdk.kas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Opened from the keep-alive notification: brings the game's task back to the front and closes
 * itself.
 */
public class ComebackActivity extends Activity {

    private static final String TAG = "ComebackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the package declares no launcher activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // These flags make the start behave like a tap on the home-screen icon, bringing an
            // existing task forward.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        } else {
            Log.w(TAG, "no launch activity");
        }
        finish();
    }
}
