/*
 * Tests the AppsFlyer channel by sending JSON requests through SdkMgr's ntExtendFunc and checking
 * either the plug-in's JSON reply or what it logged under the AppsFlyer tag. setUp runs before
 * each test: it initialises SdkMgr on a fresh activity and registers a listener that fills the
 * shared answers list. call clears that list, sends one request, drains the main looper and
 * returns the newest reply. appsFlyerLog reads the log lines, so tests can check what reached the
 * SDK even when no reply is sent.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** SdkAppsflyerAd's extendFunc methodIds, sent by the game through SdkMgr. */
@RunWith(RobolectricTestRunner.class)
public class SdkAppsflyerAdTest {
    private GamerInterface sdk;
    /**
     * Every string the extend-func listener delivers, in arrival order; call clears it first, so
     * it holds only replies to the current request.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        sdk = SdkMgr.getInst();
        // Registered after SdkMgr.init and getInst, so replies to every request in the test land
        // in answers.
        sdk.setExtendFuncListener(answers::add, 1);
    }

    private JSONObject call(JSONObject request) throws Exception {
        answers.clear();
        // put mutates the caller's JSONObject, so the request object passed in also gains the
        // appsflyer channel key.
        sdk.ntExtendFunc(request.put("channel", "appsflyer").toString());
        // Replies posted to the main looper would still be queued without this idle, and answers
        // would look empty.
        shadowOf(Looper.getMainLooper()).idle();
        // If the plug-in answers more than once only the last reply is returned, and null means
        // nothing answered.
        return answers.isEmpty() ? null : new JSONObject(answers.get(answers.size() - 1));
    }

    /**
     * Messages logged with tag AppsFlyer since the last ShadowLog.clear, in logging order.
     */
    private static List<String> appsFlyerLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void oneLinkAndSharingFilter() throws Exception {
        JSONObject reply = call(new JSONObject().put("methodId", "generateOneLink").put("onelinkTemplateId", "Ab12")
                .put("linkCampaign", "spring").put("linkChannel", "mail")
                .put("linkParams", new JSONObject().put("deep_link_value", "room42")));
        assertEquals(200, reply.getInt("onelinkCbCode"));
        // The template id becomes the link path with a leading slash, the campaign goes in c, the
        // channel in af_channel, and each linkParams entry becomes its own query parameter.
        Uri link = Uri.parse(reply.getString("onelink"));
        assertEquals("/Ab12", link.getPath());
        assertEquals("spring", link.getQueryParameter("c"));
        assertEquals("mail", link.getQueryParameter("af_channel"));
        assertEquals("room42", link.getQueryParameter("deep_link_value"));

        call(new JSONObject().put("methodId", "setSharingFilterForPartners").put("partners", "partner_a,partner_b"));
        // The comma-separated partners string must arrive split into a list, as the log prints
        // [partner_a, partner_b].
        assertTrue(appsFlyerLog().contains("setSharingFilterForPartners [partner_a, partner_b]"));
    }

    /** AppsFlyer's validator answers on the game's request: here it refuses a purchase it cannot verify. */
    @Test
    public void purchaseValidationAnswersTheGame() throws Exception {
        JSONObject reply = call(new JSONObject().put("methodId", "validateAndLogInAppPurchase").put("publicKey", "")
                .put("signature", "").put("originalJson", "{\"orderId\":\"GPA.1\"}").put("price", "4.99").put("currency", "USD"));
        assertEquals("validateAndLogInAppPurchase", reply.getString("methodId"));
        // Empty key and signature leave nothing to verify, so the reply carries errCode -1 under
        // the same methodId.
        assertEquals(-1, reply.getInt("errCode"));
    }

    @Test
    public void consentSwitchesReachTheSdk() throws Exception {
        call(new JSONObject().put("methodId", "setConsentData").put("nonGDPRUser", false)
                .put("consentDataUsage", true).put("consentAdsPersonalization", false));
        // nonGDPRUser false is logged as gdprUser=true, so the flag is inverted before it reaches
        // the SDK.
        assertTrue(appsFlyerLog().contains("setConsentData gdprUser=true, dataUsage=true, adsPersonalization=false"));

        // The vendor list is set as a property before cmpOnUpdateConsent. Clearing the log drops
        // the earlier consent lines, so the checks below see only this update.
        sdk.setPropStr("NT_CMP_CONSENT_VENDOR_LIST", "s26,s660");
        ShadowLog.clear();
        // Sent directly rather than through call because only the log is checked, so this request
        // carries no channel key and answers is not cleared.
        sdk.ntExtendFunc("{\"methodId\":\"cmpOnUpdateConsent\",\"notInEEA\":false}");
        assertTrue(appsFlyerLog().contains("enableTCFDataCollection true"));
        assertTrue("vendor s660 consented", appsFlyerLog().contains("anonymizeUser false"));

        call(new JSONObject().put("methodId", "disableCollectOaid").put("isDisableCollectOaid", "1"));
        // The string "1" for isDisableCollectOaid is expected to turn OAID collection off.
        assertTrue(appsFlyerLog().contains("setCollectOaid false"));
    }
}
