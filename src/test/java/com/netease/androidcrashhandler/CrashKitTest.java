package com.netease.androidcrashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.messiah.Dump;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nativestub.NativeRecorder;
import telemetrystub.TelemetryServer;

/**
 * The crash kit as MessiahNativeActivity.onCreate sets it up through Dump, with the engine's upload
 * URL (libgame.upload_url) pointed at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashKitTest {

    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    @Test
    public void dumpSetsUpTheKitAndAJavaCrashIsPosted() throws Exception {
        TelemetryServer server = new TelemetryServer("").start();
        System.setProperty("libgame.upload_url", server.url() + "/crash");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Dump dump = new Dump(activity);
            dump.initialize();
            assertEquals("Dump.NativeSetDumpDirPath(" + NTCrashHunterKit.sharedKit().getUploadFileDir() + ")",
                    NativeRecorder.last("Dump.NativeSetDumpDirPath"));
            dump.setEntityParam("userName", "player5");
            dump.safelyBindCondition("scene", "battle");
            // Unbinding with a value that is not the bound one leaves the binding.
            dump.safelyUnbindCondition("scene", "lobby");
            dump.extendFunc("{\"methodId\":\"setCustomTagString\",\"tag_key\":\"map\",\"tag_value\":\"m1\"}");
            shadowOf(Looper.getMainLooper()).idle();

            Thread game = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("boom in the game thread");
                }
            }, "game");
            game.start();
            game.join(10000);

            TelemetryServer.Request post = server.await("/crash", 10000);
            assertNotNull(post);
            assertEquals("JAVA_CRASH", post.query.get("type"));
            Map<String, String> report = unzip(post.body);
            JSONObject params = new JSONObject(report.get("params.json"));
            assertEquals("newspikeme", params.getString("project"));
            assertEquals("newspikeme-android", params.getString("appkey"));
            assertEquals("player5", params.getString("username"));
            assertEquals("libGame.so", params.getString("so_callback_so_path"));
            assertEquals("battle", params.getJSONObject("conditions").getString("scene"));
            assertEquals("m1", params.getJSONObject("custom_tags").getString("map"));
            assertTrue(report.get("java_crash.stack"), report.get("java_crash.stack").contains("boom in the game thread"));
            assertTrue(report.containsKey("di.json"));
            String event = NativeRecorder.last("Dump.NativeEventOccurCallback");
            assertTrue(event, event.contains("JAVA_CRASH"));

            // A script error goes the same way, as its own report type with the engine's file.
            dump.postScriptError("lua_error", "stack traceback: main.lua:5");
            for (int i = 0; i < 100 && server.requests("/crash").size() < 2; i++) {
                Thread.sleep(100);
            }
            TelemetryServer.Request script = server.requests("/crash").get(1);
            assertEquals("SCRIPT_ERROR", script.query.get("type"));
            assertEquals("stack traceback: main.lua:5", unzip(script.body).get("lua_error.script"));
        } finally {
            System.clearProperty("libgame.upload_url");
            server.stop();
        }
    }
}
