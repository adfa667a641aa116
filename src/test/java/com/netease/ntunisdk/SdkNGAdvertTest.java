/*
 * Checks that one LogAdsEvent naming "appsflyer;firebase" reaches both the AppsFlyer and Firebase
 * Analytics logs, each with the parameters merged for that channel. Setup order matters: init,
 * standIn, ntInit, then a wait until the firebase channel has logged under SdkFirebase. The log is
 * cleared after that wait, so lastLog sees only this event.
 */
package com.netease.ntunisdk;

import static com.netease.game.GameStart.lastLog;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.game.GameStart;
import com.netease.ntunisdk.base.SdkMgr;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's ad events through SdkNGAdvert (named in the config asset), fanned out by AdvertMgr
 * to the tracking SDKs.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkNGAdvertTest {

    @Test
    public void logAdsEventReachesEachNamedChannelWithItsMergedParameters() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        GameStart.standIn(SdkMgr.getInst());
        SdkMgr.getInst().ntInit(code -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // SdkFirebaseAnalytics registers AdvertMgr's firebase channel once AdvertMgr has started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Polls up to 500 times at 10 ms, about 5 s, for the first SdkFirebase line. The loop
        // gives up silently, and the assertions below then fail.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("SdkFirebase").isEmpty(); i++) {
            Thread.sleep(10);
        }
        ShadowLog.clear();

        // Parameters under "all" go to every named channel, and those under "appsflyer" go only to
        // that one. The top-level level=12 is merged in as well.
        JSONObject extra = new JSONObject()
                .put("all", new JSONObject().put("currency", "USD"))
                .put("appsflyer", new JSONObject().put("af_revenue", "4.99"));
        SdkMgr.getInst().ntExtendFunc(new JSONObject().put("methodId", "LogAdsEvent").put("channel", "ngadvert")
                .put("event_type", "first_purchase").put("adChannels", "appsflyer;firebase")
                .put("eventParameters", new JSONObject().put("level", "12").put("extra_data", extra)).toString());

        String af = lastLog("AppsFlyer");
        assertTrue(af, af.startsWith("logEvent first_purchase {") && af.contains("af_revenue=4.99")
                && af.contains("currency=USD") && af.contains("level=12"));
        // Firebase gets the shared currency and none of the AppsFlyer-only keys.
        String fb = lastLog("FirebaseAnalytics");
        assertTrue(fb, fb.startsWith("logEvent first_purchase {") && fb.contains("currency=USD")
                && !fb.contains("af_revenue"));
    }
}
