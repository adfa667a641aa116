package com.netease.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import com.netease.ntunisdk.httpdns.NetStandIn;

import nativestub.NativeRecorder;
import telemetrystub.TelemetryServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * Starts the game as Android does, with the engine stand-in and the local stand-in servers, on a
 * device with an accelerometer whose shared folders lie in its mounted external storage.
 */
public final class GameStart {
    /** One external storage for all tests, as FileProvider keeps the roots it saw first. */
    private static Path storage = null;
    private static TelemetryServer telemetry = null;
    /** How many engine calls other tests had recorded when this game started; the recorder is shared. */
    private static int mark = 0;

    private GameStart() {
    }

    /** The crash-report server that the engine names to Dump as its upload URL. */
    public static synchronized TelemetryServer telemetry() throws Exception {
        if (telemetry == null) {
            telemetry = new TelemetryServer("").start();
            System.setProperty("libgame.upload_url", telemetry.url() + "/crash");
        }
        return telemetry;
    }

    public static ActivityController<MessiahNativeActivity> start() throws Exception {
        NetStandIn.get();
        telemetry();
        mark = NativeRecorder.calls().size();
        if (storage == null) {
            storage = Files.createTempDirectory("device-storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // What the manifest's android:enableOnBackInvokedCallback="true" says; aapt 1 knows attributes up to API 29 only.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        ActivityController<MessiahNativeActivity> game = Robolectric.buildActivity(MessiahNativeActivity.class).setup();
        // The channel shows its logo for two seconds before it tells the engine it is initialized.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return game;
    }

    /** The engine calls since the game started. */
    public static List<String> calls() {
        List<String> calls = NativeRecorder.calls();
        return calls.subList(mark, calls.size());
    }

    /** The last engine call since the game started whose text starts with prefix, or null. */
    public static String last(String prefix) {
        List<String> calls = calls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).startsWith(prefix)) {
                return calls.get(i);
            }
        }
        return null;
    }
}
