/*
 * Drives SdkFirebaseAnalytics through ntExtendFunc after ntInit and checks each effect. Analytics
 * calls are read back as the last line logged under the FirebaseAnalytics tag, and consent is
 * checked as the map produced from the CMP props. Remote-config and instance-id replies are read
 * from the listener list. GameStart.standIn receives the instance before ntInit runs. Each reply
 * is read as the list's last entry, so every check must directly follow its own call and, where
 * the call is asynchronous, a main-looper idle.
 */
package com.netease.ntunisdk;

import static com.netease.game.GameStart.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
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

/** SdkFirebaseAnalytics after ntInit: consent, user id and properties, remote config. */
@RunWith(RobolectricTestRunner.class)
public class SdkFirebaseAnalyticsTest {

    @Test
    public void consentUserAndRemoteConfig() throws Exception {
        // whatever ntInit starts that records to SDC goes to the loopback stand-in
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        GamerInterface sdk = SdkMgr.getInst();
        GameStart.standIn(sdk);
        List<String> answers = new ArrayList<>();
        sdk.setExtendFuncListener(answers::add, 1);
        // The init callback ignores its code; the idle that follows lets work ntInit posted to the
        // main looper run before the first extend call.
        sdk.ntInit(code -> { });
        shadowOf(Looper.getMainLooper()).idle();

        // The log is read right after each call, so one assertion covers exactly one call.
        sdk.ntExtendFunc("{\"methodId\":\"setUserId\",\"channel\":\"firebase\",\"value\":\"role_7\"}");
        assertEquals("setUserId role_7", lastLog("FirebaseAnalytics"));
        sdk.ntExtendFunc("{\"methodId\":\"setUserProperty\",\"channel\":\"firebase\",\"key\":\"vip\",\"value\":\"3\"}");
        assertEquals("setUserProperty vip=3", lastLog("FirebaseAnalytics"));

        // IAB purposes: 1 grants ad storage, 7 ad user data; without 3 and 4 no personalization
        sdk.setPropStr("NT_CMP_CONSENT_VENDOR_LIST", "s26");
        // With only 1 and 7 consented out of 1,2,3,4,7, the expected map grants both storage kinds
        // and ad user data and denies personalization. The logged map text is compared whole, so
        // its key order is part of the check.
        sdk.setPropStr("NT_CMP_ALL_PURPOSE_LIST", "1,2,3,4,7");
        sdk.setPropStr("NT_CMP_CONSENT_PURPOSE_LIST", "1,7");
        sdk.ntExtendFunc("{\"methodId\":\"cmpOnUpdateConsent\",\"notInEEA\":false}");
        assertEquals("setConsent {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=DENIED}",
                lastLog("FirebaseAnalytics"));

        // Publishing max_level=60 into the remote-config instance before the fetch gives
        // fetchAndActivate one known parameter to return.
        FirebaseRemoteConfig.getInstance().publish("max_level", "60");
        sdk.ntExtendFunc("{\"methodId\":\"fetchAndActivate\",\"channel\":\"firebase\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The fetched values are nested under "result", and the game prop of the same name is set
        // to the string "60".
        JSONObject fetched = new JSONObject(answers.get(answers.size() - 1));
        assertEquals(0, fetched.getInt("respCode"));
        assertEquals("60", fetched.getJSONObject("result").getString("max_level"));
        assertEquals("each fetched parameter is a prop of the game", "60", sdk.getPropStr("max_level"));

        // getLong needs no idle: its reply is already the last entry, and it carries 60 as a
        // number parsed from the string.
        sdk.ntExtendFunc("{\"methodId\":\"getLong\",\"channel\":\"firebase\",\"key\":\"max_level\"}");
        assertEquals(60, new JSONObject(answers.get(answers.size() - 1)).getLong("max_level"));

        // getAppInstanceId answers through the looper, and its reply has suc true and a
        // 32-character lowercase hex result.
        sdk.ntExtendFunc("{\"methodId\":\"getAppInstanceId\",\"channel\":\"firebase\"}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject id = new JSONObject(answers.get(answers.size() - 1));
        assertTrue(id.getBoolean("suc"));
        assertTrue(id.getString("result").matches("[0-9a-f]{32}"));
    }
}
