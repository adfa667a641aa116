package com.netease.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.environment.settings.SettingsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servicestub.ServicesServer;

@RunWith(RobolectricTestRunner.class)
public class TextReviewTest {

    /** initSDK takes the patterns from the channel's init box; the reviews mask what they match. */
    @Test
    public void reviewsMaskWhatTheInitBoxPatternsMatch() throws Exception {
        ServicesServer server = new ServicesServer().start(true);
        server.trustInThisProcess();
        server.setPatterns(new JSONObject().put("insult", "bad\\w*").put("phone", "\\d{11}"), "###");
        SettingsStore.setHost(server.hostPort());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        EnvManager.initSDK(activity, "client-1", "key-1", "google");
        for (int i = 0; i < 200 && SettingsStore.getLastUpdateTime() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(server.last("/initbox_android_google.html").body.startsWith("client_id=client-1&client_key=key-1"));

        // full-width letters are folded before matching, and the original text is what is masked
        JSONObject nick = new JSONObject(EnvManager.reviewNicknameV2("ＢＡＤguy!"));
        assertEquals(206, nick.getInt("code"));
        assertEquals("###!", nick.getString("message"));
        assertEquals("insult", nick.getJSONArray("malicious").getString(0));

        // a surrogate pair before the match keeps the mask in place
        assertEquals("\uD83D\uDE00###", new JSONObject(EnvManager.reviewNicknameV2("\uD83D\uDE00bad")).getString("message"));

        JSONObject words = new JSONObject(EnvManager.reviewWordsV2("player", "call 13800138000 now", "uid-1"));
        assertEquals("call ### now", words.getString("message"));

        assertEquals(200, new JSONObject(EnvManager.reviewNicknameV2("hello")).getInt("code"));
        server.stop();
    }
}
