package com.netease.ntunisdk.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import netstub.NetServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {

    @Test
    public void resolvesThroughTheStandInAndCachesTheAnswer() throws Exception {
        NetServer server = NetStandIn.get();
        server.addRecord("login.game.test", "127.0.0.1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpDNSProxy.getInstance().init(activity);

        final JSONObject[] answer = new JSONObject[1];
        final int[] code = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        JSONObject request = new JSONObject().put("domain", "https://login.game.test/api")
                .put("httpdnsonly", "true").put("timeout", "5");
        HttpDNSProxy.getInstance().httpdns(request, (c, result) -> {
            code[0] = c;
            answer[0] = result;
            done.countDown();
        });
        assertTrue(done.await(15, TimeUnit.SECONDS));
        assertEquals(0, code[0]);
        assertEquals("127.0.0.1", answer[0].getJSONObject("httpdnsips").getJSONArray("addrs").getString(0));

        JSONObject cached = HttpDNSProxy.getInstance().queryCachedDNSResultForDomain("login.game.test");
        assertTrue(cached.toString(), cached.getBoolean("is_cache_valid"));
    }
}
