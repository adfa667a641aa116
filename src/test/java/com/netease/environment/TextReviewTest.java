/*
 * Checks that text reviews mask whatever the patterns from the init box match. The test puts two
 * named regexes and a mask on StandInServer and points SettingsStore at it. It then starts the
 * game, calls startEnvironment, and waits until SettingsStore records an update, because reviews
 * before that would have no patterns. Each review's answer is read back from the engine call keyed
 * by its id through result().
 */
package com.netease.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.environment.settings.SettingsStore;
import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TextReviewTest {

    /** The engine's answer to the review with this id. */
    private static JSONObject result(int id) throws Exception {
        // The call reads like "Channel.NativeOnReviewResult(11, {...})"; cutting the prefix and
        // the final parenthesis leaves the JSON, and a missing call fails with a
        // NullPointerException since last returns null.
        String prefix = "Channel.NativeOnReviewResult(" + id + ", ";
        String call = GameStart.last(prefix);
        return new JSONObject(call.substring(prefix.length(), call.length() - 1));
    }

    /** startEnvironment takes the patterns from the channel's init box; the reviews mask what they match. */
    @Test
    public void reviewsMaskWhatTheInitBoxPatternsMatch() throws Exception {
        StandInServer server = StandInServer.get();
        // Two named patterns, insult and phone, plus "###" as the replacement for any match.
        server.setPatterns(new JSONObject().put("insult", "bad\\w*").put("phone", "\\d{11}"), "###");
        SettingsStore.setHost(server.httpsAddress());
        GameStart.start();

        Channel.getInstance().startEnvironment("client-1", "key-1", "google");
        // Waits up to about ten seconds (200 × 50 ms) for a nonzero last update time, the sign
        // that the init box answer was stored.
        for (int i = 0; i < 200 && SettingsStore.getLastUpdateTime() == 0; i++) {
            Thread.sleep(50);
        }
        // The request body starts with the client id and key given to startEnvironment, and the
        // path carries its third argument.
        assertTrue(server.last("/initbox_android_google.html").body.startsWith("client_id=client-1&client_key=key-1"));

        // full-width letters are folded before matching, and the original text is what is masked
        Channel.getInstance().reviewNickName("ＢＡＤguy!", 11);
        JSONObject nick = result(11);
        // 206 marks a masked answer, against 200 for the clean "hello" below; message is the input
        // with each match replaced by the mask, and malicious names the pattern that matched.
        assertEquals(206, nick.getInt("code"));
        assertEquals("###!", nick.getString("message"));
        assertEquals("insult", nick.getJSONArray("malicious").getString(0));

        // a surrogate pair before the match keeps the mask in place
        Channel.getInstance().reviewNickName("\uD83D\uDE00bad", 12);
        assertEquals("\uD83D\uDE00###", result(12).getString("message"));

        Channel.getInstance().reviewWords("uid-1", "player", "call 13800138000 now", 13);
        // Only the eleven digits match the phone pattern, so they alone become "###" and the words
        // around them stay.
        assertEquals("call ### now", result(13).getString("message"));

        Channel.getInstance().reviewNickName("hello", 14);
        assertEquals(200, result(14).getInt("code"));
    }
}
