/*
 * Acts as a pass-through launcher activity. It reads the class name of the next activity from its
 * own manifest meta-data, starts that activity with a copy of the intent it was started with, and
 * always finishes, so it never stays on the back stack.
 */
package com.netease.ntunisdk.external.protocol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * The protocol launcher that can stand in front of the game: it hands its start on to the game's
 * activity named in its meta-data "gameLauncherActivity" and closes. Its meta-data
 * "protocolPublishArea" and "protocolVersion" tell the ads SDK which protocol rules the app
 * follows (advertSdk.Utils.isKoreaProtocolLauncher).
 */
public class ProtocolLauncher extends Activity {
    private static final String TAG = "ProtocolLauncher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String game = null;
        try {
            // Without GET_META_DATA the returned metaData is null, and the launcher would start
            // nothing.
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            game = ai.metaData == null ? null : ai.metaData.getString(Const.PROTOCOL_LAUNCHER_ACTIVITY);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "not in the manifest: " + e.getMessage());
        }
        if (TextUtils.isEmpty(game)) {
            Log.e(TAG, "no " + Const.PROTOCOL_LAUNCHER_ACTIVITY + " meta-data");
        } else {
            // Copying the incoming intent keeps its action, data and extras for the game's
            // activity.
            Intent intent = new Intent(getIntent());
            intent.setClassName(this, game);
            startActivity(intent);
        }
        // Runs on every path, so a missing or unreadable meta-data value just closes the launcher
        // without starting anything.
        finish();
    }
}
