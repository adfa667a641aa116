/*
 * Tests the booster plug-in by driving it through the engine's Channel. Each request goes to
 * Channel.extendFunc, the main looper is drained, and the reply is read back from GameStart's
 * record. The single test depends on its order and on one running activity. First, no booster
 * package is installed. Then one is installed into the shadow package manager, and then the
 * activity gets a new intent. Last come a request without a gid and an unknown methodId.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.gearup.booster.sdk.GUBooster;
import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The booster plug-in's methodIds from the engine, on a device without and then with the booster app. */
@RunWith(RobolectricTestRunner.class)
public class SdkBoostersdkTest {

    /**
     * Sends the JSON, runs the main-looper work it posted, and returns the newest answer GameStart
     * recorded, so each assertion reads the reply to the request just sent.
     */
    private static JSONObject call(String json) throws Exception {
        Channel.getInstance().extendFunc(json);
        shadowOf(Looper.getMainLooper()).idle();
        return GameStart.lastExtendFunc("");
    }

    @Test
    public void boostChecksAndNavigatesThroughTheBoosterApp() throws Exception {
        ActivityController<MessiahNativeActivity> started = GameStart.start();
        Activity game = started.get();
        // With no booster package on the device, all three checks fail: the app is not installed,
        // boost returns false and checkBoosting gives -1.
        assertFalse(call("{\"methodId\":\"isBoosterInstalled\",\"channel\":\"boostersdk\"}").getBoolean("isBoosterInstalled"));
        assertFalse(call("{\"methodId\":\"boost\",\"channel\":\"boostersdk\",\"gid\":\"g42\"}").getBoolean("boost"));
        assertEquals(-1, call("{\"methodId\":\"checkBoosting\",\"channel\":\"boostersdk\",\"gid\":\"g42\"}").getInt("checkResult"));
        // Sent without call because no reply is read; the market intent the plug-in starts is
        // checked instead, with the scene appended as a query parameter.
        Channel.getInstance().extendFunc("{\"methodId\":\"navigateDownloadBooster\",\"channel\":\"boostersdk\",\"scene\":3}");
        assertEquals("market://details?id=com.gearup.booster&scene=3", shadowOf(game).getNextStartedActivity().getDataString());

        PackageInfo booster = new PackageInfo();
        booster.packageName = "com.gearup.booster";
        // After a package with this name is installed, the same boost request succeeds and
        // launches the booster app.
        shadowOf(game.getPackageManager()).installPackage(booster);
        assertTrue(call("{\"methodId\":\"boost\",\"channel\":\"boostersdk\",\"gid\":\"g42\"}").getBoolean("boost"));
        Intent boost = shadowOf(game).getNextStartedActivity();
        assertEquals("com.gearup.booster", boost.getPackage());
        assertEquals("gearup://boost?gid=g42", boost.getDataString());
        assertEquals(1, call("{\"methodId\":\"checkBoosting\",\"channel\":\"boostersdk\",\"gid\":\"g42\"}").getInt("checkResult"));

        // A game the booster app starts is told so.
        started.newIntent(new Intent().putExtra(GUBooster.EXTRA_FROM_BOOSTER, true));
        // newIntent delivers the extra to the running activity, and the plug-in records it as a
        // property; it defaults to 0 when the property is absent.
        assertEquals(1, SdkMgr.getInst().getPropInt("IS_LAUNCHED_FROM_BOOSTER", 0));

        JSONObject noGid = call("{\"methodId\":\"boost\",\"channel\":\"boostersdk\"}");
        // A boost without a gid is answered with respCode 2 instead of a boolean boost field.
        assertEquals(2, noGid.getInt("respCode"));
        assertEquals("methodId not exist", call("{\"methodId\":\"speedUp\",\"channel\":\"boostersdk\"}").getString("respMsg"));
    }
}
