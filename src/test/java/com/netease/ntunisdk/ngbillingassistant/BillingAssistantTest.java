/*
 * Calls each methodId of the ngbilling_assistant channel through SdkBase.ntExtendFunc and checks
 * two things: the signed request that StandInServer received, and the answer passed to the
 * extend-func listener. setUp fills the user properties that become request fields, such as aid,
 * roleid, hostid, sessionid and login_channel, and then runs ntInit. call() sends one request and
 * waits for its answer. signed() recomputes the HMAC over the recorded request and compares it
 * with the x-client-sign header.
 */
package com.netease.ntunisdk.ngbillingassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.netease.game.GameStart;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.ngsharecompat.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/**
 * Each methodId of the billing assistant as the game sends it through SdkMgr: the signed request
 * reaches the stand-in server and its answer comes back through extendFuncCall.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAssistantTest {
    /** The log key that the config asset gives. */
    private static final String KEY = "newspikeme-log-key";
    /**
     * A thread-safe list, because answers may be added off the main thread while call() polls it.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private SdkBase main;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        main = (SdkBase) SdkMgr.getInst();
        server = GameStart.standIn(main);
        // Billing requests go to the /gas3 paths of StandInServer, which the signed() lookups use.
        main.setPropStr("UNISDK_JF_GAS3_URL", server.httpUrl() + "/gas3");
        main.setPropStr("USERINFO_AID", "4242");
        main.setPropStr("USERINFO_HOSTID", "7");
        main.setPropStr("USERINFO_UID", "role-1");
        main.setPropStr("UIN", "sdk-uid");
        main.setPropStr("APP_CHANNEL", "google_play");
        main.setPropStr("LOGIN_CHANNEL", "netease_global");
        main.setPropStr("SESSION", "session-1");
        main.setPropStr("DEVICE_ID", "device-1");
        // Every answer from the channel lands in answers, and call() consumes them in order.
        main.setExtendFuncListener(answers::add, 0);
        main.ntInit(code -> { });
    }

    private JSONObject call(String methodId, String fields) throws Exception {
        // fields is spliced in right after methodId, so it must be empty or start with a comma,
        // for example ,"product_list":["gem_60"].
        main.ntExtendFunc("{\"channel\":\"ngbilling_assistant\",\"methodId\":\"" + methodId + "\"" + fields + "}");
        // Waits up to 400 rounds of 25 ms for an answer. If none arrives, remove(0) on the empty
        // list throws and fails the test.
        for (int i = 0; i < 400 && answers.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        return new JSONObject(answers.remove(0));
    }

    /** The request reached the server signed with JF_LOG_KEY over its method, url and body. */
    private StandInServer.Request signed(String path) throws Exception {
        StandInServer.Request r = server.last(path);
        // The signature source combines the method, the full URL (the server address plus the
        // recorded uri, query included) and the body. It is signed with HMAC-SHA256 under KEY.
        String sign = Crypto.hmacSHA256Signature(KEY, Crypto.getSignSrc(r.method, server.httpUrl() + r.uri, r.body));
        assertEquals(sign, r.headers.get("x-client-sign"));
        return r;
    }

    @Test
    public void queryLimitedProductAnswersUnpaid() throws Exception {
        JSONObject answer = call("queryLimitedProduct", ",\"product_list\":[\"gem_60\"]");
        JSONObject body = new JSONObject(signed("/gas3/query_limited_product").body);
        assertEquals("role-1", body.getString("roleid"));
        assertEquals(0, answer.getInt("respCode"));
        assertEquals(0, answer.getInt("errorCode"));
        assertEquals(0, answer.getJSONObject("result").getJSONArray("products").getJSONObject(0).getInt("paid_count"));
    }

    @Test
    public void getRoleAndQueryMaxGradeRoleAnswerFromTheAccountsRoles() throws Exception {
        // Both roles belong to aid 4242. getRole keeps only the one on hostid 7, the
        // USERINFO_HOSTID set in setUp.
        server.addRole("4242", new JSONObject().put("roleid", "role-1").put("hostid", 7).put("grade", 30));
        server.addRole("4242", new JSONObject().put("roleid", "role-2").put("hostid", 9).put("grade", 45));
        JSONObject role = call("getRole", "");
        assertEquals(7, new JSONObject(signed("/gas3/get_role").body).getInt("hostid"));
        JSONArray onHost = role.getJSONObject("result").getJSONArray("roles");
        assertEquals("the role on the player's server", "role-1", onHost.getJSONObject(0).getString("roleid"));
        assertEquals(1, onHost.length());
        JSONObject max = call("queryMaxGradeRole", "");
        assertEquals(4242, new JSONObject(signed("/gas3/query_max_grade_role").body).getInt("aid"));
        assertEquals(0, max.getInt("errorCode"));
        // queryMaxGradeRole ignores the host, so role-2, at grade 45 against 30, is returned.
        assertEquals("role-2", max.getJSONObject("result").getJSONArray("roles").getJSONObject(0).getString("roleid"));
    }

    @Test
    public void openLimitedConsumptionDialogShowsThePayRules() throws Exception {
        JSONObject answer = call("openLimitedConsumptionDialog", "");
        assertEquals("netease_global", signed("/gas3/get_sdk_aas_config").query.get("login_channel"));
        assertEquals(0, answer.getInt("errorCode"));
        assertTrue(answer.getString("pay_rules_detail").contains("g100na"));
        // the Alerter's views, found by the ids that the share-compat R pins
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tips", ((TextView) dialog.findViewById(R.id.share_compat__alert_title)).getText().toString());
        assertEquals(answer.getString("pay_rules_detail"),
                ((TextView) dialog.findViewById(R.id.share_compat__alert_message)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.share_compat__alert_positive)).getText().toString());
    }

    @Test
    public void queryPreferenceHostIdAsksForTheAccount() throws Exception {
        JSONObject answer = call("queryPreferenceHostId", "");
        assertEquals("4242", signed("/gas3/query_preference_hostid").query.get("aid"));
        assertTrue(answer.getJSONObject("result").getInt("hostid") > 0);
    }

    @Test
    public void createTicketAnswersTheTicketOfTheSession() throws Exception {
        JSONObject answer = call("createTicket", "");
        assertEquals("session-1", signed("/gas3/create_ticket").query.get("sessionid"));
        // The ticket for the session is expected to be exactly 32 characters.
        assertEquals(32, answer.getJSONObject("result").getString("ticket").length());
    }

    @Test
    public void unknownMethodAndMissingKeyAreAnsweredWithTheirCodes() throws Exception {
        assertEquals(ExtendCode.NO_EXIST_METHOD.getCode(), call("noSuchMethod", "").getInt("respCode"));
        // Clearing the key makes the request fail before it is sent. The error message names
        // JF_CLIENT_KEY even though the property cleared is JF_LOG_KEY.
        main.setPropStr("JF_LOG_KEY", "");
        JSONObject answer = call("getRole", "");
        assertEquals(ExtendCode.PARAM_ERROR.getCode(), answer.getInt("respCode"));
        assertEquals("JF_CLIENT_KEY empty", answer.getString("errorMsg"));
    }
}
