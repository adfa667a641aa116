/*
 * A single Robolectric test of the Orbit keep-alive path. The game activity starts, Orbit is
 * initialized through Channel, and the native load and initOrbit call are checked among the
 * recorded calls. backgroundAlive(true) has to come before the activity is paused and stopped,
 * because the test then expects a DaemonService start intent; resuming the activity expects a
 * STOP_SELF intent to the same service.
 */
package com.netease.orbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.kas.DaemonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.concurrent.TimeUnit;

import nativestub.NativeRecorder;

@RunWith(RobolectricTestRunner.class)
public class OrbitKeepAliveTest {

    /**
     * Orbit init hands the activity to the native side; backgroundAlive then starts the keep-alive
     * service when the game leaves the screen and stops it when the game comes back.
     */
    @Test
    public void orbitInitThenKeepAliveStartsAndStopsTheService() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        Channel.getInstance().initOrbitX();
        assertNotNull(NativeRecorder.last("OrbitSDK.load()"));
        // Only the start of the argument list is checked: the class loader is recorded merely as
        // set, and the bundle must be the game's package.
        assertTrue(GameStart.last("OrbitSDKAndroidSupport.initOrbit(")
                .startsWith("OrbitSDKAndroidSupport.initOrbit(classLoader=set, bundle=com.netease.newspikeme,"));

        // what the native side calls when the game asks for background downloads
        OrbitSDKAndroidSupport.backgroundAlive(true);
        ShadowApplication app = shadowOf(game.get().getApplication());
        // Leaving the screen triggers the service start; advancing the main looper by one second
        // runs a start that was posted with a delay.
        game.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getNextStartedService consumes the intent, so the later call after resume returns the
        // stop intent, not this one.
        Intent start = app.getNextStartedService();
        assertEquals(DaemonService.class.getName(), start.getComponent().getClassName());

        // Robolectric does not run a started service by itself. Building it from the captured
        // intent and calling create runs only onCreate, so the foreground notification must
        // already be posted there.
        ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class, start).create();
        ShadowService shadowService = shadowOf(service.get());
        assertNotNull(shadowService.getLastForegroundNotification());

        game.restart().resume();
        Intent stop = app.getNextStartedService();
        assertEquals("STOP_SELF", stop.getAction());
        // Delivers the stop intent with flags 0 and start id 2; the service must then stop itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowService.isStoppedBySelf());
        service.destroy();
        // backgroundAlive is a static call, so it is switched off again at the end.
        OrbitSDKAndroidSupport.backgroundAlive(false);
    }
}
