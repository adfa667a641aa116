/*
 * Starts the game activity through GameStart, prints the device facts the engine would ask for,
 * and logs in as a guest with GameStart.guest. It then pauses and resumes the activity and prints
 * every call GameStart recorded as reaching the engine.
 */
package com.netease.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.messiah.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example: starts MessiahNativeActivity under Robolectric with the engine stand-in
 * (libGame) and the local stand-in server, acts as the engine for a moment and prints every call
 * that reached the engine. Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        // The engine asks about the device, then logs in through the channel, where the player picks the guest on the
        // account screen's channel list; the player leaves and comes back.
        System.out.println("engine asked: model " + MessiahNativeActivity.getDeviceInfo("model")
                + ", battery " + Platform.getInstance().getBatteryLevel() + "%, network " + Platform.getInstance().getNetworkType());
        GameStart.guest(game.get());
        // Pause then resume is the player leaving and coming back; any calls they make join the
        // printed list.
        game.pause().resume();
        // Idling runs the work posted so far, so its calls are recorded before the list is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("---- what reached the engine:");
        for (String call : GameStart.calls()) {
            System.out.println(call);
        }
    }
}
