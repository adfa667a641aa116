/*
 * Starts the game through GameStart and checks two directions: Android events reaching the engine,
 * and the engine's requests to the activity and Platform getting the expected answers. Each test
 * reads effects from the engine calls recorded since start(), mostly through GameStart.last, so
 * the newest matching call is what gets compared. Covered are registration order and lifecycle;
 * surface, focus, back and rotation; the key and motion props; battery, network, clipboard, device
 * id, cutout and accelerometer queries; unpacking of assets and an expansion file; permission
 * requests; and the patcher, splash and assert dialogs.
 */
package com.netease.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.netease.messiah.Channel;
import com.netease.messiah.Platform;
import com.netease.messiah.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MessiahNativeActivityTest {
    @Test
    public void gameStartsAndLifecycleSurfaceFocusAndBackReachTheEngine() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        List<String> calls = GameStart.calls();
        // Every listed module must have registered; CCLive registers with an argument, so it is
        // checked separately below.
        String[] modules = {"Channel", "Dump", "Platform", "SystemInterface", "MessiahWebView", "MessiahEditText", "CCChat",
                "MessiahSpeechRecognizer", "Photo", "Photographer", "Sound", "Font", "Social", "Push", "Record"};
        for (String module : modules) {
            assertTrue(module, calls.contains(module + ".NativeRegisterClass()"));
        }
        assertTrue(calls.contains("CCLive.NativeRegisterClass(true)"));
        assertTrue(calls.contains("Channel.NativeOnInitialized()"));
        // The activity must register after Record, the last of the modules.
        assertTrue(calls.indexOf("MessiahNativeActivity.NativeRegisterActivity()") > calls.indexOf("Record.NativeRegisterClass()"));
        assertTrue(calls.contains("MessiahNativeActivity.NativeOnStart()"));
        assertTrue(calls.contains("MessiahNativeActivity.NativeOnResume()"));

        game.pause();
        // Pausing the controller must reach the engine as NativeOnPause with no arguments; the
        // resume restores the running state for the steps that follow.
        assertEquals("MessiahNativeActivity.NativeOnPause()", GameStart.last("MessiahNativeActivity.NativeOnPause"));
        game.resume();

        // The surface the window hands to the activity that took it.
        MessiahNativeActivity activity = game.get();
        // The holder is read from the view root's private field, so the callbacks get the holder
        // the window itself uses.
        SurfaceHolder holder = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewRootImpl(), "mSurfaceHolder");
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        activity.surfaceDestroyed(holder);
        assertTrue(GameStart.last("MessiahNativeActivity.NativeOnSurfaceCreated").startsWith("MessiahNativeActivity.NativeOnSurfaceCreated(surface"));
        // The format and size pass through as given: PixelFormat.RGBA_8888 is 1 on Android,
        // followed by 1280 and 720, and the call text fixes the two trailing zeros as well.
        assertEquals("MessiahNativeActivity.NativeOnSurfaceChanged(surface, 1, 1280, 720, 0, 0)", GameStart.last("MessiahNativeActivity.NativeOnSurfaceChanged"));
        assertEquals("MessiahNativeActivity.NativeOnSurfaceDestroyed()", GameStart.last("MessiahNativeActivity.NativeOnSurfaceDestroyed"));

        activity.onWindowFocusChanged(false);
        assertEquals("MessiahNativeActivity.NativeOnWindowFocusChanged(false)", GameStart.last("MessiahNativeActivity.NativeOnWindowFocusChanged"));

        // The system hands a back gesture to the window's top back callback.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertEquals("MessiahNativeActivity.NativeOnBackPressed()", GameStart.last("MessiahNativeActivity.NativeOnBackPressed"));

        // A rotation stays in the running game, which hands it to the engine (a new activity would end the process).
        int before = GameStart.calls().size();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        game.configurationChange(rotated);
        // The controller still holds the same instance, so the activity handled the change instead
        // of being recreated.
        assertSame(activity, game.get());
        assertTrue(GameStart.calls().subList(before, GameStart.calls().size()).toString().contains("Platform.SetScreenOrientation("));
    }

    /** With the channel's KEY_EVENT and MOTION_EVENT on, the engine reads each input event from the channel's props. */
    @Test
    public void keyAndMotionEventsReachTheChannel() throws Exception {
        MessiahNativeActivity activity = GameStart.start().get();
        Channel channel = Channel.getInstance();
        // With both props at 1 the activity forwards input: the key code appears in KEY_EVENT_CODE
        // and the hover x as a string in MOTION_EVENT_X.
        channel.setPropInt("KEY_EVENT", 1);
        channel.setPropInt("MOTION_EVENT", 1);
        // A true return means the activity consumed the event.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, channel.getPropInt("KEY_EVENT_CODE", 0));
        assertTrue(activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 12f, 34f, 0)));
        assertEquals("12.0", channel.getPropStr("MOTION_EVENT_X"));
    }

    @Test
    public void deviceQueriesAnswerTheEngine() throws Exception {
        MessiahNativeActivity activity = GameStart.start().get();
        Platform platform = Platform.getInstance();
        // getDeviceInfo("model") returns Build.MODEL unchanged.
        assertEquals(Build.MODEL, MessiahNativeActivity.getDeviceInfo("model"));

        // Level 45 out of scale 90 is 45 / 90 = 50%, so Platform reports 50.0 with charging true.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 90).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The battery receiver runs on the main looper, so the looper must idle before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Platform.SetBatteryInfo(50.0, true)", GameStart.last("Platform.SetBatteryInfo"));
        assertEquals(50.0f, platform.getBatteryLevel(), 0.01f);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the shadow's active network set to Wi-Fi, getNetworkType returns
        // ConnectivityManager.TYPE_WIFI.
        assertEquals(ConnectivityManager.TYPE_WIFI, platform.getNetworkType());

        platform.setClipboardText("invite code 42");
        // Text put on the clipboard comes back unchanged.
        assertEquals("invite code 42", platform.getClipboardText());

        // The Android id written into secure settings is what getUDID returns.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0a9e");
        assertEquals("5f2c0a9e", platform.getUDID());

        // With no cutout, the answer is an empty string rather than null.
        assertEquals("", platform.getDisplayCutout());

        // The device is turned upright: gravity along its y axis.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity along y means the device is upright, which reaches the engine as orientation 1.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, SensorManager.GRAVITY_EARTH, 0}).build());
        assertEquals("Platform.SetScreenOrientation(1)", GameStart.last("Platform.SetScreenOrientation"));
    }

    @Test
    public void assetsAndObbFilesAreUnpacked() throws Exception {
        MessiahNativeActivity activity = GameStart.start().get();
        String appDir = MessiahNativeActivity.getAppFileDirectory();

        // unzipAssets writes the packaged assets under the app file directory; the version file is
        // one of them, compared byte for byte.
        MessiahNativeActivity.unzipAssets();
        assertEquals("1.003.750021\n", new String(Files.readAllBytes(new File(appDir, "Engine/Config/Built.version").toPath()), StandardCharsets.UTF_8));

        // An expansion file as the store installs it, with a stored package and the mpk index.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());
        obbDir.mkdirs();
        byte[] patch = "patch bytes".getBytes(StandardCharsets.UTF_8);
        // The name follows the main.<version>.<package>.obb form, here with version 1, in the
        // package's obb folder under external storage.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, "main.1." + activity.getPackageName() + ".obb")))) {
            // Stored entries keep their data uncompressed, so the raw bytes can later be read
            // straight from the file at the entry's offset.
            putStored(zip, "Resources.mpkinfo", new byte[] {1});
            putStored(zip, "TotalPackage/res.mpk", patch);
        }

        // res.mpk exists under TotalPackage and is copied out; missing.mpk does not, so its
        // OnFileUnzipped reports false and, being asked last, is the newest such call.
        MessiahNativeActivity.unzipObbFile("res.mpk", false);
        MessiahNativeActivity.unzipObbFile("missing.mpk", false);
        MessiahNativeActivity.finishUnzip();
        assertEquals("Platform.OnFileUnzipped(missing.mpk, false)", GameStart.last("Platform.OnFileUnzipped"));
        assertTrue(GameStart.calls().contains("Platform.OnFileUnzipped(res.mpk, true)"));
        assertEquals("patch bytes", new String(Files.readAllBytes(new File(appDir, "LocalData/Patch/res.mpk").toPath()), StandardCharsets.UTF_8));

        // The engine reads a package straight from the expansion file at the offset it is given.
        assertTrue(MessiahNativeActivity.obbMpkExists(false));
        // The offset and size locate the entry's bytes inside the obb, and reading them gives the
        // original text because the entry is stored.
        long offset = MessiahNativeActivity.obbMpkGetFileOffset("TotalPackage/res.mpk", false);
        byte[] read = new byte[(int) MessiahNativeActivity.obbMpkGetFileSize("TotalPackage/res.mpk", false)];
        try (RandomAccessFile obb = new RandomAccessFile(MessiahNativeActivity.obbMpkGetFilePath(false), "r")) {
            obb.seek(offset);
            obb.readFully(read);
        }
        assertEquals("patch bytes", new String(read, StandardCharsets.UTF_8));
    }

    /**
     * Writes an uncompressed entry; ZipOutputStream requires size and CRC to be set before
     * putNextEntry for STORED entries, which is why they are computed first.
     */
    private static void putStored(ZipOutputStream zip, String name, byte[] data) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    @Test
    public void permissionRequestAndResultReachPlatform() throws Exception {
        MessiahNativeActivity activity = GameStart.start().get();
        // The engine asks with the short name, and the activity requests the full
        // Manifest.permission.CAMERA.
        MessiahNativeActivity.requestPermission("CAMERA");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // A denial reaches Platform under the short name with -1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Platform.OnRequestPermissionsResult(CAMERA, -1)", GameStart.last("Platform.OnRequestPermissionsResult"));

        // Once granted, the answer comes at once under the name the engine asked with.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission already granted, no request is needed, and the result 0 is reported
        // within this call.
        MessiahNativeActivity.requestPermission("CAMERA");
        assertEquals("Platform.OnRequestPermissionsResult(CAMERA, 0)", GameStart.last("Platform.OnRequestPermissionsResult"));
    }

    @Test
    public void patcherSplashAndAssertDialogsAnswerTheEngine() throws Exception {
        MessiahNativeActivity activity = GameStart.start().get();
        // The message and button text come from the engine, and a positive click is reported as 1.
        MessiahNativeActivity.showPatcherAlert("A patch of 20 MB is ready", "Update");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("A patch of 20 MB is ready", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Platform.OnPatcherAlert(1)", GameStart.last("Platform.OnPatcherAlert"));

        Platform.getInstance().showEngineSplash();
        // The splash is captured right after it is shown, so dialogs opened later do not replace
        // it in the checks.
        Dialog splash = ShadowDialog.getLatestDialog();
        MessiahNativeActivity.showPatcherHint("Downloading", "42%");
        MessiahNativeActivity.showPatcherRepair("Repair files");
        // The looper idles so that any UI work posted by the two calls has run before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42%", ((TextView) splash.findViewById(R.id.patchprogress)).getText().toString());
        TextView repair = splash.findViewById(R.id.patchrepair);
        assertEquals("Repair files", repair.getText().toString());
        repair.performClick();
        // The repair click reaches the engine at once, without idling.
        assertEquals("Platform.OnPatcherRepair()", GameStart.last("Platform.OnPatcherRepair"));
        Platform.getInstance().removeEngineSplash();
        // removeEngineSplash dismisses the same dialog that showEngineSplash opened.
        assertTrue(!splash.isShowing());

        MessiahNativeActivity.showAssertMessage("index out of range");
        AlertDialog assertDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("index out of range", shadowOf(assertDialog).getMessage().toString());
        // The negative button of the assert dialog is reported to the engine as 2.
        assertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MessiahNativeActivity.NativeOnAssertConfirmed(2)", GameStart.last("MessiahNativeActivity.NativeOnAssertConfirmed"));
    }
}
