/*
 * Tests the catch_screenshot plug-in. registerSystemScreenshot turns the screenshot watcher on;
 * without the media-images permission it answers enable false until request4check gets a grant.
 * Once it is on, an image that appears in the media store is answered with a systemScreenshot call
 * whose file is the processed copy. That copy is watermarked and, with limitSize, compressed. The
 * image can be announced by a change notification or by the screenshot broadcast. png builds the
 * test images and screenshot() publishes one and waits for a new answer. answer looks up
 * GameStart's recorded engine calls. Both waiting loops poll, alternating looper idling with short
 * sleeps, because the answer is not there after a single idle.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screenshot watcher from the engine: its permission prompt, then a new screenshot watermarked and compressed. */
@RunWith(RobolectricTestRunner.class)
public class SdkCatchScreenshotTest {

    private static JSONObject answer(String methodId) throws Exception {
        // The prefix is left open after the methodId, so a caller that adds a closing quote, as
        // with systemScreenshot, matches that exact name rather than a longer one starting with
        // it.
        JSONObject answer = GameStart.lastExtendFunc("{\"channel\":\"catch_screenshot\",\"methodId\":\"" + methodId);
        // Falls back to answers that carry only a methodId, with no channel key in front of it.
        return answer != null ? answer : GameStart.lastExtendFunc("{\"methodId\":\"" + methodId);
    }

    /**
     * Builds a square PNG of one colour and writes random pixels into its bottom half only, about
     * size*size/2 of them. For size 100 that is 5000 pixels in rows 50 to 99. The fixed seed makes
     * each size reproducible, and the top half keeps the plain colour the pixel checks rely on.
     */
    private static File png(File file, int size, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.util.Random noise = new java.util.Random(size);
        for (int i = 0; i < size * size / 2; i++) {
            bitmap.setPixel(noise.nextInt(size), size / 2 + noise.nextInt(size / 2), noise.nextInt());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aNewScreenshotReachesTheEngineWatermarkedOnceThePhotosAreAllowed() throws Exception {
        Activity game = GameStart.start().get();
        // The permission-UI property is switched on for this test only; the second test leaves it
        // unset.
        SdkMgr.getInst().setPropInt("ENABLE_UNISDK_PERMISSION_UI", 1);
        // The mark is a 20-pixel red square; with positionMode 0 the checks below expect it in the
        // top-left corner.
        File mark = png(new File(game.getFilesDir(), "mark.png"), 20, Color.RED);
        String register = new JSONObject().put("methodId", "registerSystemScreenshot").put("channel", "catch_screenshot")
                .put("waterMask", mark.getPath()).put("positionMode", 0).toString();
        Channel.getInstance().extendFunc(register);
        // The permission is not yet granted, so registering reports the watcher as not enabled.
        assertFalse(answer("registerSystemScreenshot").getBoolean("enable"));

        // Refused: the hint, and the engine hears which permission is missing.
        Channel.getInstance().extendFunc("{\"methodId\":\"request4check\",\"channel\":\"catch_screenshot\"}");
        assertEquals("[" + Manifest.permission.READ_MEDIA_IMAGES + "]",
                java.util.Arrays.toString(shadowOf(game).getLastRequestedPermission().requestedPermissions));
        // Refusing the only requested permission produces the deny toast and a
        // uniSDKPermissionDenied answer that lists it.
        GameStart.answerPermissions(game, PackageManager.PERMISSION_DENIED);
        assertEquals(game.getString(com.netease.newspikeme.R.string.unisdk_scr_permission_deny_more), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"" + Manifest.permission.READ_MEDIA_IMAGES + "\"]",
                answer("uniSDKPermissionDenied").getJSONArray("permissions").toString().replace("\\/", "/"));

        // Allowed: the watcher starts, and the next screenshot comes with the mark in its corner.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Channel.getInstance().extendFunc("{\"methodId\":\"request4check\",\"channel\":\"catch_screenshot\"}");
        GameStart.answerPermissions(game, PackageManager.PERMISSION_GRANTED);
        assertTrue(answer("registerSystemScreenshot").getBoolean("enable"));
        Bitmap marked = BitmapFactory.decodeFile(screenshot(game, "Screenshot_1.png", 100).getString("file"));
        // In the 100-pixel blue shot, pixel (1,1) lies inside the 20-pixel mark and so is red.
        // Pixel (50,20) is outside the mark and in the noise-free top half, so it stays blue.
        assertEquals(Color.RED, marked.getPixel(1, 1));
        assertEquals(Color.BLUE, marked.getPixel(50, 20));

        // With a size limit the marked screenshot comes compressed within it.
        Channel.getInstance().extendFunc(new JSONObject(register).put("limitSize", "20000").toString());
        File big = new File(screenshot(game, "Screenshot_2.png", 400).getString("file"));
        assertTrue(big.length() + " bytes", big.length() <= 20000);
        assertTrue(BitmapFactory.decodeFile(big.getPath()).getWidth() < 400);

        assertEquals(1, answerAfter("{\"methodId\":\"takeScreenshot\",\"channel\":\"catch_screenshot\"}").getInt("respCode"));
    }

    @Test
    public void aScreenshotTheSystemAnnouncesReachesTheEngine() throws Exception {
        Activity game = GameStart.start().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // No waterMask is given and the permission is already granted, so the watcher starts at
        // once.
        Channel.getInstance().extendFunc("{\"methodId\":\"registerSystemScreenshot\",\"channel\":\"catch_screenshot\"}");
        assertTrue(answer("registerSystemScreenshot").getBoolean("enable"));
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_3.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // This row has no file content and no relative path; here the screenshot broadcast is what
        // points the plug-in at it.
        game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        game.sendBroadcast(new Intent("android.intent.action.SCREENSHOT_FINISHED"));
        // Up to 200 tries, each advancing the looper clock 100 ms and sleeping 20 ms of real time,
        // or about four seconds of wall time at most.
        for (int i = 0; i < 200 && answer("systemScreenshot\"") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The reported file path carries the display name given to the media-store row.
        assertTrue(answer("systemScreenshot\"").getString("file").contains("/Screenshot_3"));
    }

    /** The system's screenshot tool saves into Pictures/Screenshots through the media store; the engine's answer. */
    private static JSONObject screenshot(Activity game, String name, int size) throws Exception {
        File shot = png(new File(game.getCacheDir(), name), size, Color.BLUE);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Screenshots");
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // IS_PENDING stays 1 while the bytes are written and is cleared to 0 afterwards, so the
        // item only counts as complete once it holds the whole file.
        row.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri saved = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = game.getContentResolver().openOutputStream(saved)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        row.clear();
        row.put(MediaStore.Images.Media.IS_PENDING, 0);
        game.getContentResolver().update(saved, row, null, null);
        // As the device's media provider tells its observers (Robolectric's does not).
        game.getContentResolver().notifyChange(saved, null);
        // The latest matching engine call is recorded before waiting, so the loop can tell a fresh
        // answer from the one for an earlier screenshot.
        String before = GameStart.last("Channel.NativeOnExtendFunc({\"channel\":\"catch_screenshot\",\"methodId\":\"systemScreenshot\"");
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            JSONObject seen = answer("systemScreenshot\"");
            // An answer is returned only when the recorded call differs from the one before;
            // otherwise the previous screenshot's answer would pass for this one.
            if (seen != null && !GameStart.last("Channel.NativeOnExtendFunc({\"channel\":\"catch_screenshot\",\"methodId\":\"systemScreenshot\"").equals(before)) {
                return seen;
            }
            Thread.sleep(20);
        }
        // After 200 tries the test fails and lists every engine call GameStart recorded.
        throw new AssertionError("no screenshot reached the engine: " + GameStart.calls());
    }

    /**
     * Sends the request, then looks up the answer by the methodId read back from that same
     * request.
     */
    private static JSONObject answerAfter(String request) throws Exception {
        Channel.getInstance().extendFunc(request);
        return answer(new JSONObject(request).getString("methodId"));
    }
}
