/*
 * Exercises HTTP-DNS resolution in two ways. The first goes through the SDK's extend-func entry
 * point, where a JSON request goes in and answers come back as JSON strings on a listener. The
 * second queues a Task directly on HttpDNSProxy and collects results through a callback. Both
 * tests first register host records on StandInServer so the resolver gets known addresses. Both
 * then poll a list filled from callbacks until the expected answers appear or a time limit passes.
 */
package com.netease.ntunisdk.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.game.GameStart;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * HTTP-DNS as the game reaches it: SdkHttpdns created by SdkMgr from the config asset, ntInit,
 * then ntExtendFunc as Channel.extendFunc sends it; answers come back through the extend-func
 * listener set on SdkMgr.getInst(), as Channel sets it, from the stand-in server's records. The
 * config asset's EB is 1 (oversea), so the resolver asks the DoH side first.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {

    /**
     * Polls up to 300 rounds, about 15 seconds at 50 ms each. Each round drains the main looper so
     * posted listener calls run, then scans the collected JSON for a methodId that matches
     * exactly. Returns null on timeout, so callers pass the list's contents as the assertion
     * message.
     */
    private static JSONObject answer(List<String> answers, String methodId) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The listener may append from another thread, so reads lock the same list the
            // listener locks while writing.
            synchronized (answers) {
                for (String json : answers) {
                    JSONObject o = new JSONObject(json);
                    if (methodId.equals(o.optString("methodId"))) {
                        return o;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void smartRoutingResolvesThroughTheStandInAndTheCacheAnswersAfter() throws Exception {
        StandInServer server = StandInServer.get();
        server.addRecord("login.game.test", "127.0.0.1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        GamerInterface inst = SdkMgr.getInst();
        GameStart.standIn(inst);
        inst.setPropInt("GAME_ENGINE", 0);
        // The init result code is ignored; only later answers are checked.
        inst.ntInit(code -> { });
        final List<String> answers = new ArrayList<>();
        inst.setExtendFuncListener(json -> {
            synchronized (answers) {
                answers.add(json);
            }
        }, 1);

        // httpdnsonly and timeout are sent as strings. The domain is a full URL, yet the later
        // /resolve check expects only its host, login.game.test, to have been asked.
        inst.ntExtendFunc(new JSONObject().put("methodId", "SmartRoutingGetIP")
                .put("domain", "https://login.game.test/api").put("httpdnsonly", "true").put("timeout", "5").toString());
        JSONObject routed = answer(answers, "SmartRoutingGetIP");
        assertNotNull(answers.toString(), routed);
        assertEquals(0, routed.getInt("code"));
        assertEquals("127.0.0.1", routed.getJSONObject("httpdnsips").getJSONArray("addrs").getString(0));
        assertEquals("doh", routed.getJSONObject("httpdnsips").getString("ip_from"));
        List<String> asked = new ArrayList<>();
        // Gathers the name query parameter of every /resolve request the server received. contains
        // is used because other names may also appear.
        for (StandInServer.Request r : server.requests("/resolve")) {
            asked.add(r.query.get("name"));
        }
        assertTrue(asked.toString(), asked.contains("login.game.test"));

        inst.ntExtendFunc(new JSONObject().put("methodId", "queryCachedDNSResultForDomain")
                .put("domain", "login.game.test").toString());
        // answer() compares case-sensitively, so this waits for the capitalized methodId even
        // though the request used a lowercase one.
        JSONObject cached = answer(answers, "QueryCachedDNSResultForDomain");
        assertNotNull(answers.toString(), cached);
        // The second request is answered from what the first resolution stored, so it reports a
        // valid cache entry with the same address.
        assertTrue(cached.toString(), cached.getBoolean("is_cache_valid"));
        assertEquals("127.0.0.1", cached.getJSONObject("httpdnsips").getJSONArray("addrs").getString(0));
    }

    @Test
    public void aTaskWithTwoDomainsResolvesEach() throws Exception {
        StandInServer.get().addRecord("one.game.test", "127.0.0.2");
        StandInServer.get().addRecord("two.game.test", "127.0.0.3");
        // HttpDNSProxy is initialised directly on a fresh activity, without going through SdkMgr.
        HttpDNSProxy.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
        final List<String> ips = new ArrayList<>();
        Task task = new Task();
        task.setmOversea("1");
        task.addDomain("one.game.test");
        task.addDomain("two.game.test");
        // The test expects one callback per domain; the list is locked because results may arrive
        // on worker threads.
        task.setmCallBack((code, result) -> {
            synchronized (ips) {
                ips.add(result.optJSONObject("httpdnsips").optJSONArray("addrs").optString(0));
            }
        });
        task.addToHttpdnsQueue();
        // Waits up to 200 rounds of 50 ms for two results. Unlike answer(), it never idles the
        // main looper, so it relies on callbacks that run off that looper.
        for (int i = 0; i < 200 && ips.size() < 2; i++) {
            Thread.sleep(50);
        }
        // Compared as sets, since the two domains may finish in either order.
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.2", "127.0.0.3")), new HashSet<>(ips));
    }
}
