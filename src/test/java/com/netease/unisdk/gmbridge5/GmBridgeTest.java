/*
 * Tests GmBridge after GameStart has started the game activity and ModulesManager has been
 * reinitialised on it. A page address starts GMWebviewActivity, whose messages are checked against
 * the calls GameStart records. A JSON form with isFloatView instead opens the general web view
 * through NgWebviewProxy2. A received message adds a red-dot id and attaches a float button to the
 * window manager. The main looper is advanced by hand, so steps that post work are followed by
 * idle, and static state is reset after every test.
 */
package com.netease.unisdk.gmbridge5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.data.I18nInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import standin.StandInServer;

/**
 * The GM customer-service page as its caller drives GmBridge once the game has started: a page
 * address opens GMWebviewActivity, whose JS bridge reaches the engine; the NGWebview form goes
 * through the SDK to the general web view; a message shows the GM button with its red dot.
 */
@RunWith(RobolectricTestRunner.class)
public class GmBridgeTest {

    /**
     * The start-up flag and the NgWebviewProxy2 singleton outlive a single test. Clearing the flag
     * and closing a displayed web view keeps the next test from inheriting them; closing posts
     * work, hence the idle.
     */
    @After
    public void reset() {
        GmSettings.IS_HAS_START_UP = false;
        if (NgWebviewProxy2.getInstance() != null && !NgWebviewProxy2.getInstance().isNoDisplayedScreen()) {
            NgWebviewProxy2.getInstance().closeWebview("test");
            idle(2);
        }
    }

    /**
     * Runs main-looper tasks due within the given span of simulated time, so delayed posts run as
     * well as immediate ones.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static MessiahNativeActivity start() throws Exception {
        MessiahNativeActivity game = GameStart.start().get();
        // Reinitialising on the new activity makes the modules host on this test's game activity.
        ModulesManager.getInst().reInit(game);
        return game;
    }

    @Test
    public void gmPageOpensAndItsBridgeReachesTheEngine() throws Exception {
        MessiahNativeActivity game = start();
        String url = StandInServer.get().httpUrl() + "/web/gm.html";
        new GmBridge(game).openGMPage(url);

        // Under Robolectric, openGMPage only records the intent. The test builds the activity from
        // it to run its lifecycle and inspect its web view.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GMWebviewActivity.class.getName(), started.getComponent().getClassName());
        GMWebviewActivity page = Robolectric.buildActivity(GMWebviewActivity.class, started).setup().get();
        WebView web = page.findViewById(com.netease.unisdk.gmbridgelib.R.id.web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Posted as the page's JS bridge would post it; the identifier gm1 should come back as
        // callback_id.
        page.postMsgToNative("{\"methodId\":\"ngwebview_notify_native\",\"identifier\":\"gm1\",\"reqData\":{\"menu\":\"faq\"}}");
        idle(1);
        String call = GameStart.last("Channel.NativeOnExtendFunc(");
        // The recorded call reads Channel.NativeOnExtendFunc(json). The text between the first '('
        // and the last character is parsed as the reported JSON.
        JSONObject reported = new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
        assertEquals("gm1", reported.getString("callback_id"));
        assertEquals("faq", reported.getJSONObject("reqData").getString("menu"));
    }

    @Test
    public void thirdPartyPageFollowedFromTheGmPageReachesNoExtendFunction() throws Exception {
        MessiahNativeActivity game = start();
        new GmBridge(game).openGMPage(StandInServer.get().httpUrl() + "/web/gm.html");
        GMWebviewActivity page = Robolectric.buildActivity(GMWebviewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(com.netease.unisdk.gmbridgelib.R.id.web);
        String msg = "{\"methodId\":\"ngwebview_notify_native\",\"identifier\":\"%s\",\"reqData\":{\"menu\":\"faq\"}}";

        // Navigation is simulated by firing onPageStarted by hand: first to a foreign host, then
        // back to a page on the server, with a message posted after each.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://third.party.test/page.html", null);
        page.postMsgToNative(String.format(msg, "gm-third"));
        shadowOf(web).getWebViewClient().onPageStarted(web, StandInServer.get().httpUrl() + "/web/faq.html", null);
        page.postMsgToNative(String.format(msg, "gm-own"));
        idle(1);
        // No recorded call may mention gm-third, while the message sent after returning to the
        // server's page is the latest extend-func call.
        assertTrue(GameStart.calls().stream().noneMatch(c -> c.contains("gm-third")));
        assertEquals("gm-own", GameStart.lastExtendFunc("").getString("callback_id"));
    }

    @Test
    public void gmPagesExtendLinkWithoutParamsIsTakenQuietly() throws Exception {
        MessiahNativeActivity game = start();
        new GmBridge(game).openGMPage(StandInServer.get().httpUrl() + "/web/gm.html");
        ActivityController<GMWebviewActivity> page = Robolectric.buildActivity(GMWebviewActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        WebView web = page.get().findViewById(com.netease.unisdk.gmbridgelib.R.id.web);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gmbridge://extend/closeMenu"));
        page.destroy();
    }

    @Test
    public void gmTextsCrossToThePagesOwnProcess() {
        I18nInfo texts = new I18nInfo();
        texts.mFloatAlertOk = "OK";
        // Round-trips I18nInfo through a Parcel to check that its text field survives being
        // written and read back.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(texts, 0);
        // Reading starts from the current position, so it must be rewound to 0 after writing.
        parcel.setDataPosition(0);
        I18nInfo received = parcel.readParcelable(I18nInfo.class.getClassLoader(), I18nInfo.class);
        parcel.recycle();
        assertEquals("OK", received.mFloatAlertOk);
    }

    @Test
    public void ngwebviewFormOpensTheGeneralWebViewForTheGmPage() throws Exception {
        MessiahNativeActivity game = start();
        String url = StandInServer.get().httpUrl() + "/web/gm.html";
        // The second argument is the JSON form: isFloatView "1" sends the page to the general web
        // view instead of starting GMWebviewActivity.
        new GmBridge(game).openGMPage(url, "{\"isFloatView\":\"1\"}");
        idle(1);

        NgWebviewProxy2 proxy = NgWebviewProxy2.getInstance();
        assertNotNull(proxy);
        assertTrue(proxy.getConfig().isGmbridge());
        assertTrue(proxy.getConfig().isNavigationBarVisible());
        assertEquals(url, shadowOf(proxy.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void closedGmPageHandsTheModulesBackToTheGame() throws Exception {
        MessiahNativeActivity game = start();
        new GmBridge(game).openGMPage(StandInServer.get().httpUrl() + "/web/gm.html");
        // The GM page activity is created and destroyed at once. A later NGWebViewOpenURL through
        // Channel must then host the general web view on the game activity.
        Robolectric.buildActivity(GMWebviewActivity.class, shadowOf(game).getNextStartedActivity()).setup().destroy();

        Channel.getInstance().extendFunc(new JSONObject().put("methodId", "NGWebViewOpenURL")
                .put("URLString", StandInServer.get().httpUrl() + "/web/news.html").toString());
        idle(1);
        assertEquals(game, NgWebviewProxy2.getInstance().getHostActivity());
    }

    @Test
    public void messageShowsTheGmButtonWithItsRedDot() throws Exception {
        MessiahNativeActivity game = start();
        GmBridge bridge = new GmBridge(game);
        // One message naming menu_id notice should both mark that id red in the data manager and
        // show the float button.
        bridge.receiveMessage("{\"msgs\":[{\"menu_id\":\"notice\"}]}");
        idle(1);

        assertTrue(bridge.getDataManager().getRedIds().contains("notice"));
        // The window manager's shadow lists the views added to it. The loop keeps the first child
        // of the last view group whose own first child is a view group.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(game.getWindowManager());
        ViewGroup button = null;
        for (View v : windows.getViews()) {
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof ViewGroup) {
                button = (ViewGroup) ((ViewGroup) v).getChildAt(0);
            }
        }
        assertNotNull(button);
        // Child 1 of the button is the red dot, expected visible after the message.
        assertEquals(View.VISIBLE, button.getChildAt(1).getVisibility());
        // Hiding the float button detaches it from the window once the looper has run.
        bridge.setFloatBtnVisible(false);
        idle(1);
        assertTrue(!button.isAttachedToWindow());
    }
}
