package com.netease.ntunisdk.evonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.evonet.core.SDKContext;

import standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CommonNet as the game's start sets it up (SdkHttpdns.init), against the stand-in server: a host
 * that answers 503 is left for its fallback domain.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonNetTest {

    /** The server is shared by the whole run: the host this test takes down comes back. */
    @After
    public void hostsComeBack() throws Exception {
        StandInServer.get().setDown("localhost", false);
    }

    @Test
    public void getAndPostTakeTheFallbackDomain() throws Exception {
        StandInServer server = StandInServer.get();
        String port = server.httpUrl().substring(server.httpUrl().lastIndexOf(':'));
        server.setDown("localhost", true);
        server.addFallback("localhost", "127.0.0.1");
        // SdkHttpdns.init sets CommonNet up for the config's game id; the game names a fallback list of its own
        GameStart.start();
        Channel.getInstance().extendFunc("{\"channel\":\"httpdns\",\"methodId\":\"setFallbackUrl\",\"fallbackUrl\":\""
                + server.httpUrl() + "/fallback/g100na.list\"}");
        assertEquals("g100na", SDKContext.getInstance().getJfGameId());
        assertTrue("the config's EB and game id name an overseas game", SDKContext.getInstance().isOversea());

        Response get = CommonNet.getInstance().get("http://localhost" + port + "/api/items?page=1");
        assertEquals(0, get.code);
        // code 0 and HTTP 200 although localhost itself is down.
        assertEquals(200, get.httpCode);
        JSONObject echo = new JSONObject(get.httpBody);
        assertEquals("127.0.0.1", echo.getString("host"));
        assertEquals("1", echo.getJSONObject("query").getString("page"));
        assertEquals("localhost", server.requests("/api/items").get(0).host);
        // The fallback list is fetched once for this start.
        assertEquals(1, server.requests("/fallback/g100na.list").size());

        // No headers are passed and the default NetConfig is used; the body must reach the
        // fallback host unchanged.
        Response post = CommonNet.getInstance().post("http://localhost" + port + "/api/order", null, "{\"sku\":\"gem\"}", NetConfig.getDefault());
        JSONObject posted = new JSONObject(post.httpBody);
        assertEquals("POST", posted.getString("method"));
        assertEquals("127.0.0.1", posted.getString("host"));
        assertEquals("{\"sku\":\"gem\"}", posted.getString("body"));
    }
}
