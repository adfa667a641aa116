package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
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
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        sdk = SdkMgr.getInst();
        sdk.setExtendFuncListener(answers::add, 1);
    }

    private JSONObject call(JSONObject request) throws Exception {
        answers.clear();
        sdk.ntExtendFunc(request.put("channel", "appsflyer").toString());
        shadowOf(Looper.getMainLooper()).idle();
        return answers.isEmpty() ? null : new JSONObject(answers.get(answers.size() - 1));
    }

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
        Uri link = Uri.parse(reply.getString("onelink"));
        assertEquals("/Ab12", link.getPath());
        assertEquals("spring", link.getQueryParameter("c"));
        assertEquals("mail", link.getQueryParameter("af_channel"));
        assertEquals("room42", link.getQueryParameter("deep_link_value"));

        call(new JSONObject().put("methodId", "setSharingFilterForPartners").put("partners", "partner_a,partner_b"));
        assertTrue(appsFlyerLog().contains("setSharingFilterForPartners [partner_a, partner_b]"));
    }

    @Test
    public void purchaseIsLoggedOnlyWithAValidGooglePlaySignature() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(purchase.getBytes("UTF-8"));
        JSONObject request = new JSONObject().put("methodId", "validateAndLogInAppPurchase")
                .put("publicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP))
                .put("originalJson", purchase).put("price", "4.99").put("currency", "USD");

        assertEquals(0, call(new JSONObject(request.toString())).getInt("errCode"));
        String logged = appsFlyerLog().get(appsFlyerLog().size() - 1);
        assertTrue(logged, logged.startsWith("logEvent af_purchase") && logged.contains("af_revenue=4.99"));

        JSONObject tampered = call(request.put("originalJson", purchase.replace("gem_100", "gem_9999")));
        assertEquals(-1, tampered.getInt("errCode"));
    }

    @Test
    public void consentSwitchesReachTheSdk() throws Exception {
        call(new JSONObject().put("methodId", "setConsentData").put("nonGDPRUser", false)
                .put("consentDataUsage", true).put("consentAdsPersonalization", false));
        assertTrue(appsFlyerLog().contains("setConsentData gdprUser=true, dataUsage=true, adsPersonalization=false"));

        sdk.setPropStr("NT_CMP_CONSENT_VENDOR_LIST", "s26,s660");
        ShadowLog.clear();
        sdk.ntExtendFunc("{\"methodId\":\"cmpOnUpdateConsent\",\"notInEEA\":false}");
        assertTrue(appsFlyerLog().contains("enableTCFDataCollection true"));
        assertTrue("vendor s660 consented", appsFlyerLog().contains("anonymizeUser false"));

        call(new JSONObject().put("methodId", "disableCollectOaid").put("isDisableCollectOaid", "1"));
        assertTrue(appsFlyerLog().contains("setCollectOaid false"));
    }
}
