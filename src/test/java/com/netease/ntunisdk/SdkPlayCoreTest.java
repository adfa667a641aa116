/*
 * Drives the play_core channel through Channel.extendFunc and reads each answer back from
 * GameStart's record of engine callbacks, in a Robolectric process with no Play Store installed.
 * Every request goes through call: send the JSON, drain the main looper so posted callbacks run,
 * then take the latest recorded answer for the given prefix. The test first checks that
 * requestReview and startAppUpdate fail without starting any activity. It then checks that the
 * maps asset pack is missing until AssetPackManager.offer supplies a directory, after which fetch
 * succeeds and the pack's location holds the offered file.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play Core's review, update and asset-pack requests from the engine, on a device without the Play Store. */
@RunWith(RobolectricTestRunner.class)
public class SdkPlayCoreTest {

    private static JSONObject call(String prefix, String json) throws Exception {
        Channel.getInstance().extendFunc(json);
        // Answers are posted to the main looper; without idling here, lastExtendFunc could still
        // see an older answer or none.
        shadowOf(Looper.getMainLooper()).idle();
        return GameStart.lastExtendFunc(prefix);
    }

    @Test
    public void reviewUpdateAndAssetPacksAnswerTheEngine() throws Exception {
        Activity game = GameStart.start().get();
        // What Play's review and update libraries answer where there is no Play Store.
        JSONObject review = call("{\"methodId\":\"requestReview", "{\"methodId\":\"requestReview\",\"channel\":\"play_core\"}");
        assertEquals(1, review.getInt("respCode"));
        assertTrue(review.getString("respMsg"), review.getString("respMsg").contains("PLAY_STORE_NOT_FOUND"));
        JSONObject update = call("{\"methodId\":\"startAppUpdate", "{\"methodId\":\"startAppUpdate\",\"channel\":\"play_core\",\"updateType\":1}");
        assertTrue(update.getString("respMsg"), update.getString("respMsg").contains("ERROR_PLAY_STORE_NOT_FOUND"));
        // Neither failure may go on to open another screen; any activity started by the two calls
        // above would show up here.
        assertEquals("nothing started", null, shadowOf(game).getNextStartedActivity());

        JSONObject missing = call("{\"methodId\":\"fetchAssetPack", "{\"methodId\":\"fetchAssetPack\",\"channel\":\"play_core\",\"packName\":\"maps\"}");
        assertEquals(1, missing.getInt("respCode"));
        // The empty request only drains the looper again; the state update read here is the latest
        // one recorded, which must carry -2 after the failed fetch of maps.
        assertEquals(-2, call("{\"methodId\":\"onAssetPackStateUpdate", "{}").getInt("errorCode"));
        assertEquals(1, call("{\"methodId\":\"getAssetPackLocation", "{\"methodId\":\"getAssetPackLocation\",\"channel\":\"play_core\",\"packName\":\"maps\"}").getInt("respCode"));

        File offered = Files.createTempDirectory("maps").toFile();
        Files.write(new File(offered, "level1.map").toPath(), new byte[]{1, 2, 3});
        // From here on maps is offered for the rest of the test; its one file of three bytes is
        // the file whose size is checked at the pack's location.
        AssetPackManager.offer("maps", offered);
        assertEquals(0, call("{\"methodId\":\"fetchAssetPack", "{\"methodId\":\"fetchAssetPack\",\"channel\":\"play_core\",\"packName\":\"maps\"}").getInt("respCode"));
        JSONObject location = call("{\"methodId\":\"getAssetPackLocation", "{\"methodId\":\"getAssetPackLocation\",\"channel\":\"play_core\",\"packName\":\"maps\"}");
        // A length of 3 shows that the path returned as assetsPath holds the offered file's
        // content.
        assertEquals(3, new File(location.getString("assetsPath"), "level1.map").length());
    }
}
