package com.netease.advertSdk;

import static com.netease.game.GameStart.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        SdkMgr.getInst().setPropStr("SDC_DEVICE_INFO_URL", server.httpUrl() + "/sdc");
        AdvertMgr.getInst().init(activity);
        assertEquals("the dev key of appsflyer_data", "newspikeme-devkey", AdvertMgr.getInst().getPropStr("APPSFLYER_DEV_KEY"));
        assertFalse("AppsFlyer's install id is shared", TextUtils.isEmpty(AdvertMgr.getInst().getPropStr("APPSFLYER_UID")));

        Map<String, String> purchase = new HashMap<>();
        purchase.put("appsflyer", "9.99");
        AdvertMgr.getInst().trackEvent("PURCHASE", purchase, null);
        assertEquals("logEvent af_purchase {af_revenue=9.99}", lastLog("AppsFlyer"));
        String record = null;
        for (int i = 0; i < 500 && record == null; i++) {
            for (StandInServer.Request r : server.requests("/sdc")) {
                if (r.body.contains("\"eventName\":\"PURCHASE\"")) {
                    record = r.body;
                }
            }
            Thread.sleep(10);
        }
        assertTrue(String.valueOf(record), record != null && record.contains("\"source\":\"appsflyerlog\"")
                && record.contains("\"param\":\"9.99\""));

        Map<String, String> custom = new HashMap<>();
        custom.put("appsflyer", "{\"af_content_id\":\"sword\"}");
        AdvertMgr.getInst().trackEvent("unlock_item", custom, null);
        assertEquals("logEvent unlock_item {af_content_id=sword}", lastLog("AppsFlyer"));

        Map<String, String> pause = new HashMap<>();
        pause.put("facebook", "");
        AdvertMgr.getInst().trackEvent("ON_PAUSE", pause, null);
        assertTrue("an unregistered channel reaches no SDK", lastLog("AppsFlyer").startsWith("logEvent unlock_item"));
    }
}
