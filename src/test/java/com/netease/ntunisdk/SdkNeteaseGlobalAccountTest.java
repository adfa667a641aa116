package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.mpay.oversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/** The account SDK's jobs after a guest login: payment, role sync, bind and unbind, user centre, feedback and settings. */
@RunWith(RobolectricTestRunner.class)
public class SdkNeteaseGlobalAccountTest {
    /** Starts the game and logs in as a guest, as the engine and the player do. */
    private static Activity guest() throws Exception {
        Activity game = GameStart.start().get();
        Channel.getInstance().login();
        GameStart.settle();
        Activity channels = GameStart.screen(game);
        GameStart.click(channels, "Guest");
        GameStart.screen(channels);
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        return game;
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void payOpensTheUniversalOrderPageAndAnswersUnpaid() throws Exception {
        Activity game = guest();
        Channel.getInstance().pay("gem_pack", "cp-order-1", "Gem pack", "1", "USD");
        GameStart.settle();
        // The guest's order at the account server, and its payment page in the account SDK's web page.
        Activity page = GameStart.screen(game);
        StandInServer server = StandInServer.get();
        assertTrue(server.last("/api/orders/universal/create").body.contains("goods_id=gem_pack&goods_name=&goods_count=1"));
        String url = shadowOf((WebView) page.findViewById(R.id.netease_mpay_oversea__webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.httpUrl() + "/pay/order"));
        assertTrue(fetch(url).contains(">unpaid<"));
        // The player closes the page unpaid: the engine hears the order failed with the SDK's code 2003.
        page.onBackPressed();
        GameStart.settle();
        assertEquals("Channel.NativeOnPaymentClosedWithDetail(cp-order-1, 3, , 0 0 0, 2003)", GameStart.last("Channel.NativeOnPaymentClosedWithDetail"));
    }
}
