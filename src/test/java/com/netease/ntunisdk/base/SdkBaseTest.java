package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel frame driven as com.netease.messiah.Channel drives it. No plug-in class of the tree
 * compiles yet, so the channels here are small SdkBase subclasses that record what reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkBaseTest {
    static class Plugin extends SdkBase {
        final String channel;
        final List<String> calls = new ArrayList<>();
        OnFinishInitListener pendingInit;

        Plugin(Context ctx, String channel, boolean second) {
            super(ctx);
            this.channel = channel;
            setFeature("INNER_MODE_SECOND_CHANNEL", second);
        }

        @Override public void init(OnFinishInitListener l) { calls.add("init"); pendingInit = l; }
        @Override public void login() { calls.add("login"); }
        @Override public void logout() { }
        @Override public void checkOrder(OrderInfo order) { }
        @Override public void upLoadUserInfo() { }
        @Override public void openManager() { }
        @Override public String getChannel() { return channel; }
        @Override public String getLoginUid() { return getPropStr("UIN"); }
        @Override public String getLoginSession() { return getPropStr("SESSION"); }
        @Override public void extendFunc(String json) { calls.add("extendFunc " + json); }
        @Override public void sdkOnResume() { calls.add("resume"); }
        @Override public void sdkOnStop() { calls.add("stop"); }
        @Override public void share(ShareInfo info) { calls.add("share " + info.getShareChannel()); }
        @Override protected String specialShareChannel(ShareInfo info) {
            return info.getShareChannel() == 305 ? getChannel() : "";
        }
    }

    private Plugin main;
    private Plugin tiktok;
    private Plugin google;
    private final List<String> game = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        main = new Plugin(activity, "netease_global", false);
        tiktok = new Plugin(activity, "tiktok", true);
        google = new Plugin(activity, "google", false);
        main.addPlugin(tiktok);
        main.addPlugin(google);
    }

    /** The start as Channel.initialize runs it: the config asset's channels, ntInit answered once. */
    @Test
    public void configChannelsAllInitAndTheGameHearsOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        SdkBase inst = (SdkBase) SdkMgr.getInst();
        inst.setPropInt("GAME_ENGINE", 0);
        inst.ntInit(code -> game.add("init " + code));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("init 0"), game);

        JSONArray classes;
        try (InputStream in = activity.getAssets().open("ntunisdk_config")) {
            classes = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("SDK_CLASSES");
        }
        List<String> inited = new ArrayList<>();
        for (SdkBase plugin : inst.getAllSdkInstMap().values()) {
            if (plugin.hasInit) {
                inited.add(plugin.getClass().getName());
            }
        }
        for (int i = 0; i < classes.length(); i++) {
            assertTrue(classes.getString(i), inited.contains(classes.getString(i)));
        }
    }

    /** Without a CHANNEL_CLASS the base is the main channel: it has no login and no pay. */
    @Test
    public void baseChannelAnswersLoginAndPayAsUnsupported() {
        SdkBase base = new SdkMgr.BaseChannel(main.getMyCtx());
        base.setLoginListener(code -> game.add("login " + code), 1);
        base.setOrderListener(new OnOrderCheckListener() {
            @Override public void orderCheckDone(OrderInfo order) { game.add("order " + order.getOrderStatus()); }
            @Override public void orderConsumeDone(OrderInfo order) { }
        }, 1);
        base.ntLogin();
        base.ntCheckOrder(new OrderInfo("gem_60"));
        assertEquals(List.of("login 10", "order 3"), game);
    }

    @Test
    public void ntInitAnswersOnceWithTheMainCodeAfterEveryPlugin() {
        main.setPropInt("GAME_ENGINE", 0);
        main.ntInit(code -> game.add("init " + code));
        assertEquals("init", tiktok.calls.get(0));
        assertEquals("init", google.calls.get(0));

        main.pendingInit.finishInit(0);
        tiktok.pendingInit.finishInit(0);
        assertTrue("waits for every plug-in", game.isEmpty());
        google.pendingInit.finishInit(1);
        main.pendingInit.finishInit(0);
        assertEquals(List.of("init 0"), game);
        assertEquals("tiktok", main.getSdkInstMap().keySet().iterator().next());
        assertTrue(main.getLoginSdkInstMap().containsKey("google"));
    }

    @Test
    public void extendFuncGoesToTheNamedChannelOrToAllAndAnswersReachTheGame() {
        main.setExtendFuncListener(json -> game.add(json), 1);
        main.ntExtendFunc("{\"methodId\":\"share\",\"channel\":\"tiktok\"}");
        assertEquals(1, tiktok.calls.size());
        assertTrue(main.calls.isEmpty() && google.calls.isEmpty());

        main.ntExtendFunc("{\"methodId\":\"any\"}");
        assertEquals("extendFunc {\"methodId\":\"any\"}", main.calls.get(0));
        assertEquals(2, tiktok.calls.size());
        assertEquals(1, google.calls.size());

        tiktok.extendFuncCall("{\"methodId\":\"share\",\"errorCode\":0}");
        assertEquals(List.of("{\"methodId\":\"share\",\"errorCode\":0}"), game);
    }

    @Test
    public void lifecycleReachesEveryChannel() {
        main.handleOnResume();
        main.handleOnStop();
        for (Plugin p : List.of(main, tiktok, google)) {
            assertEquals(List.of("resume", "stop"), p.calls);
        }
    }

    @Test
    public void shareGoesToTheClaimingPluginElseToTheMainChannel() {
        ShareInfo info = new ShareInfo();
        info.setShareChannel(305);
        main.ntShare(info);
        info.setShareChannel(108);
        main.ntShare(info);
        assertEquals(List.of("share 305"), tiktok.calls);
        assertEquals(List.of("share 108"), main.calls);
    }

    @Test
    public void pluginAnswersReachTheMainChannelsListeners() {
        main.setLoginListener(code -> game.add("login " + code), 1);
        main.setShareListener(ok -> game.add("share " + ok), 0);
        google.loginDone(0);
        tiktok.shareFinished(false);
        assertEquals(List.of("login 0", "share false"), game);
        assertFalse(google.hasLogin());
    }
}
