/*
 * Tests three jobs the channel side does for the engine after GameStart.start. The crash kit is
 * set up from the engine and uploads a script error to the StandInServer, shares go to two
 * platforms, and an image is encoded as PNG before a photo and a video are saved to the media
 * store. Each test drives the Java entry point the engine would call and checks GameStart's record
 * of calls back to the engine, idling the main looper where the answer is posted.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;

import standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * Runs everything posted to the main looper, so answers the code posts are recorded before
     * they are read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crashKitIsSetUpFromTheEngineAndPostsScriptErrors() throws Exception {
        GameStart.start();
        NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
        assertEquals("newspikeme", kit.getParams().get("project"));
        assertEquals("1.003.750021", kit.getParams().get("engine_version"));
        assertEquals(StandInServer.get().httpUrl() + "/crash", kit.getUrl());
        // The dump directory reported to the engine is the kit's upload directory.
        assertEquals("Dump.NativeSetDumpDirPath(" + kit.getUploadFileDir() + ")", GameStart.last("Dump.NativeSetDumpDirPath"));

        Dump.getInstance().setEntityParam("userName", "Aurora");
        // The param is read only after idle, and it arrives under the key username, not userName.
        idle();
        assertEquals("Aurora", kit.getParams().get("username"));
        Dump.getInstance().postScriptError("battle.lua", "stack traceback: attempt to index a nil value");
        // The report is awaited by its path and type query for up to 10 s; its body is a zip
        // archive.
        StandInServer.Request report = StandInServer.get().await("/crash?type=SCRIPT_ERROR", 10_000);
        assertEquals("SCRIPT_ERROR", report.query.get("type"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report.bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // The script's file name with .script added is one of the archive's entries.
        assertTrue(entries.toString(), entries.contains("battle.lua.script"));
    }

    @Test
    public void shareReachesTheChannelAndItsAnswerTheEngine() throws Exception {
        GameStart.start();
        Social.getInstance().share(Social.SOCIAL_FACEBOOK, "{\"title\":\"Season 3\",\"link\":\"https://example.test/s3\"}");
        // The Facebook share is answered at once, with no idle, by 4, 999 and the reason.
        assertEquals("Social.NativeOnShareEnd(4, 999, share platform not installed)", GameStart.last("Social.NativeOnShareEnd"));

        Social.getInstance().share(Social.SOCIAL_WHATSAPP, "{\"title\":\"Season 3\",\"message\":\"Join me\",\"link\":\"https://example.test/s3\"}");
        idle();
        // The main channel gets it and, with no share SDK of that platform in the game, answers nothing.
        assertEquals("没有设置分享渠道：shareInfo.setShareChannel", GameStart.lastLog("UniSDK netease_global"));
        assertEquals("Social.NativeOnShareEnd(4, 999, share platform not installed)", GameStart.last("Social.NativeOnShareEnd"));
    }

    @Test
    public void channelEncodesPngAndSavesToTheAlbum() throws Exception {
        MessiahNativeActivity activity = GameStart.start().get();
        File shot = new File(activity.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // This 64 by 32 JPEG is the source for both the PNG encoding and the album.
            Bitmap.createBitmap(64, 32, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File png = new File(activity.getCacheDir(), "shot.png");
        Channel.getInstance().encodePNGImage(shot.getPath(), png.getPath(), "req-7");
        idle();
        assertEquals("Channel.NativeOnEncodePNGCallback(req-7)", GameStart.last("Channel.NativeOnEncodePNGCallback"));
        byte[] head = java.util.Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
        // 0x89 and 'P' open the PNG signature, so the output was encoded as PNG and not copied
        // from the JPEG.
        assertEquals((byte) 0x89, head[0]);
        assertEquals('P', head[1]);

        Channel.getInstance().savePhotoToAlbum(shot.getPath());
        try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
            // The first row of the image table is taken as the saved photo; an IS_PENDING of 0
            // means it was published and not left pending.
            assertTrue(saved.moveToFirst());
            assertTrue(saved.getString(1).matches("image_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
            assertEquals(0, saved.getInt(2));
            // Decoding the file at the row's DATA path gives width 64, so the saved file holds the
            // shot itself.
            assertEquals(64, BitmapFactory.decodeFile(saved.getString(0)).getWidth());
        }

        File clip = new File(activity.getCacheDir(), "clip.mp4");
        // Eight bytes are content enough here, as only the saved row's name, type and pending flag
        // are checked.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Channel.getInstance().saveVideoToAlbum(clip.getPath());
        try (Cursor saved = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.IS_PENDING},
                MediaStore.Video.Media.MIME_TYPE + "=?", new String[] {"video/mp4"}, null)) {
            assertTrue(saved.moveToFirst());
            assertTrue(saved.getString(0).matches("video_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.mp4"));
            assertEquals("published", 0, saved.getInt(1));
        }
    }
}
