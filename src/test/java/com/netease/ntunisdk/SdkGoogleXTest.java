/*
 * Checks SdkGoogleX's Play Games calls as the engine makes them through Channel.extendFunc,
 * reading replies from what GameStart recorded for the engine. Sign-in fails until Google accounts
 * are added to the AccountManager shadow, so the order matters: refusal first, then accounts, then
 * the calls that need a player. Screens the SDK opens are taken one at a time as the next activity
 * started for result on the game's shadow. These screens are the achievements list, the friends
 * consent and the profile, and each must be taken before the next call so they are not mixed up.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayersClient;
import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** SdkGoogleX's Play Games calls from the engine: achievements, their screen, friends (after consent) and a profile. */
@RunWith(RobolectricTestRunner.class)
public class SdkGoogleXTest {

    /**
     * Sends one JSON call and drains the main looper so the reply gets posted. It then returns the
     * last recorded reply, looked up by the opening of a reply built from this call's own
     * methodId, for example {"methodId":"queryAchievement".
     */
    private static JSONObject call(String json) throws Exception {
        Channel.getInstance().extendFunc(json);
        shadowOf(Looper.getMainLooper()).idle();
        return GameStart.lastExtendFunc("{\"methodId\":\"" + new JSONObject(json).getString("methodId") + "\"");
    }

    @Test
    public void achievementsFriendsAndProfileOfTheSignedInPlayer() throws Exception {
        Activity game = GameStart.start().get();
        // No Google account on the device: the sign-in before the query fails.
        JSONObject refused = call("{\"methodId\":\"queryAchievement\",\"channel\":\"google\"}");
        // With no account the query gets result false with errorCode 10000.
        assertFalse(refused.getBoolean("result"));
        assertEquals(10000, refused.getInt("errorCode"));

        AccountManager accounts = AccountManager.get(game);
        // Two accounts are added; the friends check later expects exactly one entry, the second
        // account.
        shadowOf(accounts).addAccount(new Account("hero@example.test", "com.google"));
        shadowOf(accounts).addAccount(new Account("ally@example.test", "com.google"));
        // An update with no step unlocks the achievement; one with step 30 sets incremental
        // progress.
        assertTrue(call("{\"methodId\":\"updateAchievement\",\"channel\":\"google\",\"achievementId\":\"first_win\"}").getBoolean("result"));
        call("{\"methodId\":\"updateAchievement\",\"channel\":\"google\",\"achievementId\":\"collector\",\"step\":30}");
        // Index 0 is first_win with state 0 and index 1 is collector with 30 current steps, so the
        // list keeps the order in which they were updated.
        JSONArray achievements = call("{\"methodId\":\"queryAchievement\",\"channel\":\"google\"}").getJSONArray("achievements");
        assertEquals("first_win", achievements.getJSONObject(0).getString("achievementId"));
        assertEquals("unlocked", 0, achievements.getJSONObject(0).getInt("state"));
        assertEquals(30, achievements.getJSONObject(1).getInt("currentSteps"));

        // Sent directly rather than through call(), because the check is the started intent, not a
        // reply.
        Channel.getInstance().extendFunc("{\"methodId\":\"displayAchievement\",\"channel\":\"google\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(game).getNextStartedActivityForResult().intent.getAction());

        // A game event through ngadvert reaches Play Games as a game stats event.
        Channel.getInstance().extendFunc(new JSONObject().put("methodId", "LogAdsEvent").put("channel", "ngadvert")
                .put("event_type", "level_up").put("adChannels", "google")
                .put("eventParameters", new JSONObject().put("extra_data", new JSONObject().put("google", new JSONObject().put("level", 12)))).toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The stats reply is found by its native callback prefix. contains() matches the exact
        // substring, so eventName, channel and result must appear in that order.
        String stats = GameStart.last("Channel.NativeOnExtendFunc({\"methodId\":\"LogAdsEvent\"");
        assertTrue(stats, stats.contains("\"eventName\":\"level_up\",\"channel\":\"google\",\"result\":true"));

        // Friends: Play asks the player first; once agreed, the list comes.
        Channel.getInstance().extendFunc("{\"methodId\":\"queryFriendList\",\"channel\":\"google\"}");
        // This first query only opens the consent screen; no list has come yet.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(PlayersClient.ACTION_FRIENDS_CONSENT, consent.intent.getAction());
        // Consent is given before the result is delivered, so the query that resumes on RESULT_OK
        // finds it granted.
        PlayersClient.consentToShareFriends();
        shadowOf(game).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray friends = GameStart.lastExtendFunc("{\"methodId\":\"queryFriendList\"").getJSONArray("results");
        assertEquals(1, friends.length());
        assertTrue(friends.toString(), friends.toString().contains("ally"));

        // The playerId from the call reaches the profile intent unchanged, as an extra of the same
        // name.
        Channel.getInstance().extendFunc("{\"methodId\":\"showProfile\",\"channel\":\"google\",\"playerId\":\"g42\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult profile = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(PlayersClient.ACTION_VIEW_PROFILE, profile.intent.getAction());
        assertEquals("g42", profile.intent.getStringExtra("playerId"));
    }
}
