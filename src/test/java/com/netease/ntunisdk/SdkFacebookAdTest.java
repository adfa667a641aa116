package com.netease.ntunisdk;

import static com.netease.game.GameStart.lastLog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** SdkFacebookAd as SdkMgr creates it from the config asset, driven through ntExtendFunc. */
@RunWith(RobolectricTestRunner.class)
public class SdkFacebookAdTest {

    @Test
    public void deferredAppLinkAndConsentSwitchTheSdk() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        GamerInterface sdk = SdkMgr.getInst();
        List<String> answers = new ArrayList<>();
        sdk.setExtendFuncListener(answers::add, 1);

        sdk.ntExtendFunc("{\"methodId\":\"fetchDeferredAppLinkData\",\"channel\":\"facebook\"}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject reply = new JSONObject(answers.get(0));
        assertEquals(0, reply.getInt("respCode"));
        assertEquals("no deferred link for an organic install", 199, reply.getInt("code"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FacebookSdk");
        assertEquals("LDU is on unless ENABLE_LDU is 0", "setDataProcessingOptions [LDU] 0 0", logs.get(0).msg);

        sdk.setPropStr("NT_CMP_CONSENT_VENDOR_LIST", "s26,s660");
        sdk.ntExtendFunc("{\"methodId\":\"cmpOnUpdateConsent\",\"notInEEA\":false}");
        assertEquals("setAutoLogAppEventsEnabled false", lastLog("FacebookSdk"));
        sdk.ntExtendFunc("{\"methodId\":\"cmpOnUpdateConsent\",\"notInEEA\":true}");
        assertEquals("setAutoLogAppEventsEnabled true", lastLog("FacebookSdk"));

        sdk.setPropStr("DISAGREED_PROTOCOLS", "privacy,event_promotion");
        sdk.ntExtendFunc("{\"methodId\":\"onProtocolListChangedCallback\"}");
        assertEquals("setAutoLogAppEventsEnabled false", lastLog("FacebookSdk"));
        assertEquals("no answer to the consent calls", 1, answers.size());
    }
}
