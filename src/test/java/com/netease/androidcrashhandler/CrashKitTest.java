/*
 * A Robolectric test of crash capture. It starts the game, sets crash context through Dump (an
 * entity param, a condition binding, and a custom tag via extendFunc), then throws an uncaught
 * exception on a new thread. It waits for StandInServer to receive the JAVA_CRASH post, whose body
 * is a zip unpacked by entry name. params.json is checked for the context, java_crash.stack for
 * the message and di.json for presence, and GameStart.last for the engine's event callback.
 */
package com.netease.androidcrashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.game.GameStart;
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
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * A Java crash in the started game: the crash kit that Dump set up captures it, posts it to the
 * engine's upload URL (the stand-in server) and tells the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashKitTest {

    /**
     * Maps each zip entry name to its content read as UTF-8 text; if a name repeats, the later
     * entry wins.
     */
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
    public void aJavaCrashIsCapturedAndPosted() throws Exception {
        GameStart.start();
        Dump.getInstance().setEntityParam("uid", "u5");
        Dump.getInstance().safelyBindCondition("scene", "battle");
        // Unbinding with a value that is not the bound one leaves the binding.
        Dump.getInstance().safelyUnbindCondition("scene", "lobby");
        Dump.getInstance().extendFunc("{\"methodId\":\"setCustomTagString\",\"tag_key\":\"map\",\"tag_value\":\"m1\"}");
        // Runs any tasks the calls above queued on the main looper, so their effects are in place
        // before the crash.
        shadowOf(Looper.getMainLooper()).idle();

        // An uncaught exception on a separate thread goes to the uncaught-exception handling
        // without failing the test thread itself.
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom in the game thread");
            }
        }, "game");
        game.start();
        // A bounded wait; the thread ends as soon as it throws.
        game.join(10000);

        // Waits up to 10 seconds for a request with this path and query, and assertNotNull below
        // fails if none came.
        StandInServer.Request post = StandInServer.get().await("/crash?type=JAVA_CRASH", 10000);
        assertNotNull(post);
        assertEquals("JAVA_CRASH", post.query.get("type"));
        Map<String, String> report = unzip(post.bytes);
        JSONObject params = new JSONObject(report.get("params.json"));
        assertEquals("newspikeme", params.getString("project"));
        assertEquals("u5", params.getString("uid"));
        assertEquals("libGame.so", params.getString("so_callback_so_path"));
        // Shows that the "lobby" unbind left the "battle" binding in place.
        assertEquals("battle", params.getJSONObject("conditions").getString("scene"));
        assertEquals("m1", params.getJSONObject("custom_tags").getString("map"));
        assertTrue(report.get("java_crash.stack"), report.get("java_crash.stack").contains("boom in the game thread"));
        assertTrue(report.containsKey("di.json"));
        String event = GameStart.last("Dump.NativeEventOccurCallback");
        assertTrue(event, event.contains("JAVA_CRASH"));
    }
}
