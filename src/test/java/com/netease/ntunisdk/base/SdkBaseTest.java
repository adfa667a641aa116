package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.pharos.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel frame driven as com.netease.messiah.Channel drives it: the jobs start the config
 * asset's plug-ins through SdkMgr; the routing rules use small SdkBase subclasses that record
 * what reaches them.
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

    /** The start as Channel.initialize runs it, on a new activity, with the props given first. */
    private SdkBase start(String... props) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        SdkBase inst = (SdkBase) SdkMgr.getInst();
        GameStart.standIn(inst);
        for (int i = 0; i + 1 < props.length; i += 2) {
            inst.setPropStr(props[i], props[i + 1]);
        }
        inst.setPropInt("GAME_ENGINE", 0);
        inst.ntInit(code -> game.add("init " + code));
        shadowOf(Looper.getMainLooper()).idle();
        return inst;
    }

    /** The config asset's channels all init, and ntInit is answered once. */
    @Test
    public void configChannelsAllInitAndTheGameHearsOnce() throws Exception {
        SdkBase inst = start();
        Activity activity = (Activity) inst.getMyCtx();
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

    /** The game's extendFunc reaches a plug-in of the config and the base's own methodIds. */
    @Test
    public void extendFuncAnswersFromAConfigPluginAndFromTheBase() throws Exception {
        SdkBase inst = start();
        game.clear();
        inst.setExtendFuncListener(json -> game.add(json), 1);
        inst.ntExtendFunc("{\"channel\":\"httpdns\",\"methodId\":\"queryCachedDNSResultForDomain\",\"domain\":\"cdn.game.test\"}");
        inst.ntExtendFunc("{\"methodId\":\"changeLocationFromGame\",\"playerRegion\":\"eu\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(game.toString(), 2, game.size());
        assertTrue(game.get(0), game.get(0).contains("cdn.game.test"));
        JSONObject changed = new JSONObject(game.get(1));
        assertEquals(1, changed.getInt("errorCode"));
        assertEquals("ENABLE_CHANGE_LOCATION is not set", changed.getString("errorMsg"));
    }

    /** The engine's DRPF event (Channel.drpf) goes through the main channel to the telemetry hub. */
    @Test
    public void drpfEventFromTheEngineReachesTheHub() throws Exception {
        GameStart.start();
        StandInServer hub = StandInServer.get();
        SdkMgr.getInst().setPropStr("UNISDK_DRPF_URL", hub.httpUrl() + "/drpf");
        Channel.getInstance().drpf(new JSONObject().put("project", "p2").put("source", "netease_global")
                .put("type", "unisdk_test").put("raw_info", new JSONObject().put("n", 1)).toString());

        StandInServer.Request drpf = hub.await("/drpf", 10000);
        assertNotNull(drpf);
        JSONObject event = new JSONArray(drpf.body).getJSONObject(0);
        assertEquals("unisdk_test", event.getString("type"));
        assertEquals(1, event.getJSONObject("raw_info").getInt("n"));
    }

    /**
     * A client-log record goes through the LOG queue to the server; one the server refused is
     * kept and sent again on the next start.
     */
    @Test
    public void clientLogGoesThroughTheQueueAndARefusedRecordIsResentOnTheNextStart() throws Exception {
        StandInServer server = StandInServer.get();
        String[] props = {"JF_CLIENT_LOG_URL", server.httpUrl() + "/sdk/clientlog", "JF_LOG_KEY", "log-key"};
        SdkBase inst = start(props);
        server.setDown("127.0.0.1", true);
        try {
            inst.ntExtendFunc("{\"methodId\":\"saveClientLog\",\"step\":\"refused\"}");
            assertTrue(awaitRecords(server, "refused", 1) >= 1);
            server.setDown("127.0.0.1", false);
            inst.ntExtendFunc("{\"methodId\":\"saveClientLog\",\"step\":\"taken\"}");
            assertEquals(1, awaitRecords(server, "taken", 1));
            int refused = awaitRecords(server, "refused", 0);

            start(props);
            assertEquals(refused + 1, awaitRecords(server, "refused", refused + 1));
        } finally {
            server.setDown("127.0.0.1", false);
        }
    }

    /**
     * The start's device info goes to its server, once a day: the next start sends none. It
     * carries the UDID that the deviceInfo module keeps for the whole app.
     */
    @Test
    public void deviceInfoIsUploadedOnceADay() throws Exception {
        StandInServer server = StandInServer.get();
        String[] props = {"SDC_DEVICE_INFO_URL", server.httpUrl() + "/sdc/devinfo"};
        start(props);
        for (int i = 0; i < 50 && server.requests("/sdc/devinfo").isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        start(props);
        Thread.sleep(500);
        List<StandInServer.Request> sent = server.requests("/sdc/devinfo");
        assertEquals(1, sent.size());
        assertEquals("0", new JSONObject(sent.get(0).body).getString("IS_DEVICE_ROOTED"));
        assertEquals("the deviceInfo module's UDID", Utils.callDeviceInfo("getUDID"),
                new JSONObject(sent.get(0).body).getString("UDID"));
    }

    /** Waits up to 5 s for count client-log records with the step; answers how many came. */
    private static int awaitRecords(StandInServer server, String step, int count) throws Exception {
        int n = 0;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            n = 0;
            for (StandInServer.Request r : server.requests("/sdk/clientlog")) {
                if (r.body.contains("\"step\":\"" + step + "\"")) {
                    n++;
                }
            }
            if (n >= count) {
                break;
            }
        }
        return n;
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
