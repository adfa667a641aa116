/*
 * Robolectric tests that start the game through GameStart and check that ad events reach each SDK.
 * The first reads AdvertMgr's properties, tracks events through AdvertMgr.trackEvent, compares the
 * AppsFlyer log via lastLog and polls StandInServer's /sdc requests for the matching record. The
 * second turns on the Facebook library's app-event logging and sends events as JSON through
 * Channel.adTrackEvent. It reads them back from ShadowLog, then pauses the game and waits for the
 * persisted-events file.
 */
package com.netease.advertSdk;

import static com.netease.game.GameStart.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * AdvertMgr as Channel drives it: init with the activity, then the engine's ad events
 * (Channel.adTrackEvent hands AdvertMgr a map of ad channel to that channel's parameter), which
 * reach the SDK and are recorded to SDC (the loopback stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertMgrTest {

    @Test
    public void initFindsAppsFlyerAndTheEngineEventsReachIt() throws Exception {
        StandInServer server = StandInServer.get();
        GameStart.start();
        assertEquals("the dev key of appsflyer_data", "newspikeme-devkey", AdvertMgr.getInst().getPropStr("APPSFLYER_DEV_KEY"));
        // Only presence is checked, not the id's value.
        assertFalse("AppsFlyer's install id is shared", TextUtils.isEmpty(AdvertMgr.getInst().getPropStr("APPSFLYER_UID")));

        Map<String, String> purchase = new HashMap<>();
        purchase.put("appsflyer", "9.99");
        // The map's value is the AppsFlyer channel's parameter, and for PURCHASE the plain number
        // becomes af_revenue, as the next assertion expects.
        AdvertMgr.getInst().trackEvent("PURCHASE", purchase, null);
        assertEquals("logEvent af_purchase {af_revenue=9.99}", lastLog("AppsFlyer"));
        String record = null;
        // The record arrives asynchronously, so the requests are rescanned every 10 ms for up to
        // 500 rounds, about 5 seconds, stopping once a match is found.
        for (int i = 0; i < 500 && record == null; i++) {
            for (StandInServer.Request r : server.requests("/sdc")) {
                if (r.body.contains("\"eventName\":\"PURCHASE\"") && r.body.contains("\"source\":\"appsflyerlog\"")) {
                    record = r.body;
                }
            }
            Thread.sleep(10);
        }
        // String.valueOf makes the failure message read "null" when no record came.
        assertTrue(String.valueOf(record), record != null && record.contains("\"param\":\"9.99\""));

        Map<String, String> custom = new HashMap<>();
        // A JSON object parameter is spread into event values, so {"af_content_id":"sword"} is
        // logged as {af_content_id=sword}.
        custom.put("appsflyer", "{\"af_content_id\":\"sword\"}");
        AdvertMgr.getInst().trackEvent("unlock_item", custom, null);
        assertEquals("logEvent unlock_item {af_content_id=sword}", lastLog("AppsFlyer"));
    }

    /** The Facebook channel (SdkFacebook) on the Facebook library, whose app-event log the test turns on. */
    @Test
    public void resumePauseAndTheEnginesEventsReachFacebook() throws Exception {
        // Debug mode plus APP_EVENTS logging makes the library log each created event under
        // FacebookSDK.AppEvents, which is where lastAppEvent reads.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        // The activity's resume during start is what must switch on the library's lifecycle
        // tracking.
        assertTrue("the game's resume activates the app", ActivityLifecycleTracker.isTracking());

        // The JSON maps each ad channel to its parameter, so "12" becomes fb_level on
        // fb_mobile_level_achieved.
        Channel.getInstance().adTrackEvent("LEVEL", "{\"facebook\":\"12\"}");
        String event = lastAppEvent();
        assertTrue(event, event.contains("\"_eventName\":\"fb_mobile_level_achieved\"") && event.contains("\"fb_level\":\"12\""));
        // A purchase's price is the event's value (AdvertMgr finds handlePurchase by its boxed Double).
        Channel.getInstance().adTrackEvent("PURCHASE", "{\"facebook\":\"4.99\"}");
        event = lastAppEvent();
        assertTrue(event, event.contains("\"_eventName\":\"fb_mobile_purchase\"") && event.contains("\"_valueToSum\":4.99"));

        File kept = new File(FacebookSdk.getApplicationContext().getFilesDir(), "AppEventsLogger.persistedevents");
        // Deleted first, so the file existing afterwards proves the pause wrote it.
        kept.delete();
        game.pause();
        // Polled for up to about 5 seconds, since the write need not be done when pause() returns.
        for (int i = 0; i < 500 && !kept.exists(); i++) {
            Thread.sleep(10);
        }
        assertTrue("on pause the library keeps the unsent events", kept.exists());
    }

    /** The last app event the Facebook library made. */
    private static String lastAppEvent() {
        String event = "";
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // Keeps the last matching line, or "" if none matches, which then fails the callers'
            // contains checks.
            event = line.msg.startsWith("Created app event") ? line.msg : event;
        }
        return event;
    }
}
