/*
 * Checks, in one Robolectric run, that the Facebook channel which SdkMgr builds from the config
 * starts the Facebook library on the first deferred-app-link fetch. It also checks that the
 * channel answers the game through the extend-func listener, and that it turns automatic event
 * logging off and on as consent and protocol props change. Replies are appended to a list in
 * arrival order, so get(0) is the reply for the install with no link and get(1) is the reply for
 * the ad link. The later consent and protocol calls are expected to add nothing to that list.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.netease.game.GameStart;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** SdkFacebookAd as SdkMgr creates it from the config asset, driven through ntExtendFunc, on the Facebook library. */
@RunWith(RobolectricTestRunner.class)
public class SdkFacebookAdTest {

    @Test
    public void deferredAppLinkAndConsentSwitchTheSdk() throws Exception {
        // The server is kept because its app-link answer is set later; the first fetch runs before
        // any link is set.
        StandInServer server = StandInServer.get();
        GameStart.providers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        GamerInterface sdk = SdkMgr.getInst();
        List<String> answers = new ArrayList<>();
        sdk.setExtendFuncListener(answers::add, 1);

        sdk.ntExtendFunc("{\"methodId\":\"fetchDeferredAppLinkData\",\"channel\":\"facebook\"}");
        assertTrue("the game's fetch starts the library", FacebookSdk.isFullyInitialized());
        // The options are read back from the library's own shared preferences as JSON text, so the
        // check sees what the library stored, not what was passed in.
        String options = FacebookSdk.getApplicationContext().getSharedPreferences(
                FacebookSdk.DATA_PROCESSING_OPTIONS_PREFERENCES, 0).getString(FacebookSdk.DATA_PROCESSION_OPTIONS, "");
        assertEquals("LDU is on unless ENABLE_LDU is 0", "[\"LDU\"]",
                new JSONObject(options).getJSONArray(FacebookSdk.DATA_PROCESSION_OPTIONS).toString());
        // The fetch answers asynchronously, so each round drains the main looper and then sleeps
        // 10 ms. It allows up to 1000 rounds, about 10 s, and stops as soon as the first reply is
        // in.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject reply = new JSONObject(answers.get(0));
        assertEquals(0, reply.getInt("respCode"));
        assertEquals("no deferred link for an organic install", 199, reply.getInt("code"));

        // An install that came through an ad link: the link and its ref reach the game.
        server.setAppLink("0", new JSONObject().put("target_url", "newspikeme://guild/42").put("ref", "invite"));
        // Same wait as before, but now for a second entry: answers.size() < 2 holds until the link
        // reply arrives.
        sdk.ntExtendFunc("{\"methodId\":\"fetchDeferredAppLinkData\",\"channel\":\"facebook\"}");
        for (int i = 0; i < 1000 && answers.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The link reply has code 200 and carries target_url back as targetUri, with ref
        // unchanged.
        JSONObject link = new JSONObject(answers.get(1));
        assertEquals(200, link.getInt("code"));
        assertEquals("newspikeme://guild/42", link.getString("targetUri"));
        assertEquals("invite", link.getString("ref"));

        // The vendor list is set before the consent call so that it is already in place when the
        // call runs.
        sdk.setPropStr("NT_CMP_CONSENT_VENDOR_LIST", "s26,s660");
        // The library flag follows each consent call: inside the region (notInEEA false)
        // auto-logging ends up off, and outside it the flag comes back on.
        sdk.ntExtendFunc("{\"methodId\":\"cmpOnUpdateConsent\",\"notInEEA\":false}");
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
        sdk.ntExtendFunc("{\"methodId\":\"cmpOnUpdateConsent\",\"notInEEA\":true}");
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());

        // A disagreed-protocol list alone turns auto-logging off again, even though the last
        // consent call had just turned it on.
        sdk.setPropStr("DISAGREED_PROTOCOLS", "privacy,event_promotion");
        sdk.ntExtendFunc("{\"methodId\":\"onProtocolListChangedCallback\"}");
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
        // A count of two means only the two fetches replied.
        assertEquals("no answer to the consent calls", 2, answers.size());
    }
}
