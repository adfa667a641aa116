package com.netease.ntunisdk.evonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * CommonNet set up as SdkHttpdns.init does it (newInit, then the fallback list URL), against the
 * stand-in server: a host that answers 503 is left for its fallback domain, and the retry queue
 * sends a failed request again on checkResend.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonNetTest {

    /** Waits for count requests and count answers: the answer comes after the queue's failover for a 503. */
    private static void waitFor(StandInServer server, String pathPrefix, int count, List<Integer> answers) throws InterruptedException {
        for (int i = 0; i < 300 && (server.requests(pathPrefix).size() < count || answers.size() < count); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The server is shared by the whole run: the hosts this test takes down come back. */
    @After
    public void hostsComeBack() throws Exception {
        StandInServer.get().setDown("localhost", false);
        StandInServer.get().setDown("127.0.0.1", false);
    }

    @Test
    public void getAndPostTakeTheFallbackDomainAndTheQueueResends() throws Exception {
        StandInServer server = StandInServer.get();
        String port = server.httpUrl().substring(server.httpUrl().lastIndexOf(':'));
        server.setDown("localhost", true);
        server.addFallback("localhost", "127.0.0.1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonNet.getInstance().newInit(activity.getApplicationContext(), "g0", 1, true);
        CommonNet.getInstance().setFallbackUrl(server.httpUrl() + "/fallback/g0.list");

        Response get = CommonNet.getInstance().get("http://localhost" + port + "/api/items?page=1");
        assertEquals(0, get.code);
        assertEquals(200, get.httpCode);
        JSONObject echo = new JSONObject(get.httpBody);
        assertEquals("127.0.0.1", echo.getString("host"));
        assertEquals("1", echo.getJSONObject("query").getString("page"));
        assertEquals("localhost", server.requests("/api/items").get(0).host);
        assertEquals(1, server.requests("/fallback/g0.list").size());

        Response post = CommonNet.getInstance().post("http://localhost" + port + "/api/order", null, "{\"sku\":\"gem\"}", NetConfig.getDefault());
        JSONObject posted = new JSONObject(post.httpBody);
        assertEquals("POST", posted.getString("method"));
        assertEquals("127.0.0.1", posted.getString("host"));
        assertEquals("{\"sku\":\"gem\"}", posted.getString("body"));

        final List<Integer> answers = new ArrayList<>();
        // The channel frame's ntInit (other tests) sets up PAY with its own callback: start afresh.
        CommonNetQueue.clear();
        CommonNetQueue queue = CommonNetQueue.getInstance(CommonNetQueue.HTTPQUEUE_PAY);
        queue.init(activity, (resp, transParam) -> {
            answers.add(resp.httpCode);
            return resp.httpCode != 200;
        });
        server.setDown("127.0.0.1", true);
        queue.post("http://127.0.0.1" + port + "/pay/notify", "{\"order\":7}", false, null);
        waitFor(server, "/pay/notify", 1, answers);
        assertEquals("[503]", answers.toString());

        server.setDown("127.0.0.1", false);
        queue.checkResend(null);
        waitFor(server, "/pay/notify", 2, answers);
        assertEquals("[503, 200]", answers.toString());
        assertEquals("{\"order\":7}", server.requests("/pay/notify").get(1).body);
        assertTrue(server.requests("/pay/notify").get(1).host.equals("127.0.0.1"));
    }
}
