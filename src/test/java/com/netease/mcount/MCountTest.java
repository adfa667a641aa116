/*
 * Tests the client log and DRPF paths of the count library started through SdkMgr. setUp points
 * the SDK's log and DRPF URLs at the StandInServer, which holds the config's log key, keeps every
 * extend-func JSON the SDK sends to the game, and runs ntInit. One test saves a page switch, waits
 * for it among the batches the server gets and then for the local cache to empty; the other turns
 * the spdlog gray on and watches NativeRecorder for the native logger's calls.
 */
package com.netease.mcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.game.GameStart;
import com.netease.mcount.spdlog.SpdlogGrayController;
import com.netease.mcount.storage.db.McountDbManager;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nativestub.NativeRecorder;
import standin.StandInServer;

/**
 * Client logs and DRPF events from the start: SdkMgr creates SdkMCount from the config asset, and
 * events go out to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MCountTest {
    /** The log key that the config asset gives. */
    private static final String LOG_KEY = "newspikeme-log-key";
    private StandInServer server;
    private Activity activity;
    private GamerInterface sdk;
    /**
     * A thread-safe list, as the listener may be called off the test thread while the test reads
     * it.
     */
    private final List<String> game = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.get();
        // The server gets the key before the SDK starts, so it can check the signatures of the
        // batches it receives.
        server.setLogKey(LOG_KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        sdk = SdkMgr.getInst();
        GameStart.standIn(sdk);
        sdk.setPropStr("JF_CLIENT_LOG_URL", server.httpUrl() + "/client/sdk/clientlog");
        sdk.setPropStr("UNISDK_DRPF_URL", server.httpUrl() + "/drpf");
        sdk.setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                game.add(json);
            }
        }, 1);
        sdk.ntInit(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
            }
        });
    }

    @Test
    public void clientLogIsSavedAndBatchedToTheServer() throws Exception {
        sdk.setPropStr("CLIENTLOG_CALLBACK_STEP_WHITELIST", "login-page-home");
        ClientLogAgent.getInst().savePageSwitch(activity, "login", "home");

        // The main channel's own client logs go in batches too: the one with this step is awaited.
        JSONObject body = null;
        JSONObject log = null;
        // Up to five batches are read, each awaited for at most 10 s; a null from await fails the
        // test, and body keeps the last batch read for the game id check.
        for (int n = 0; n < 5 && log == null; n++) {
            StandInServer.Request batch = server.await("/client/sdk/clientlog_batch", 10000);
            assertNotNull(batch);
            body = new JSONObject(batch.body);
            // Every entry of the batch's data array is looked at, so the step is found wherever it
            // lies in the batch.
            for (int i = 0; i < body.getJSONArray("data").length(); i++) {
                if ("login-page-home".equals(body.getJSONArray("data").getJSONObject(i).optString("step"))) {
                    log = body.getJSONArray("data").getJSONObject(i);
                }
            }
        }
        assertEquals("g100na", body.getString("gameid"));
        assertNotNull(body.toString(), log);
        assertEquals("login-page-home", log.getString("step"));
        assertEquals("home", log.getJSONObject("raw_info").getJSONObject("segmentation").getString("page_name"));
        // The batch leaves the cache only when the server took it (its signature matched).
        McountDbManager db = McountDbManager.getInstance(activity, MCountAgent.getMainInst().getAppKey(), MCountAgent.getMainInst().getLibTag());
        // The cache is polled up to 100 times every 100 ms, 10 s in all, as its deletion follows
        // the server's answer.
        for (int i = 0; i < 100 && db.countEvents() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, db.countEvents());
        // A whitelisted step reaches the game through SdkMCount.
        assertTrue(game.toString(), game.toString().contains("\"step\":\"login-page-home\""));
    }

    /** On the spdlog gray, DRPF events go to the native remote logger of their project instead. */
    @Test
    public void grayHitSendsDrpfThroughSpdlog() throws Exception {
        // base_interval 5 goes in with the gray turned on; the finally block turns it off so later
        // tests in this JVM send DRPF the plain way.
        SpdlogGrayController.getInst().updateGrayConfig(true, new JSONObject().put("base_interval", 5));
        try {
            JSONObject content = new JSONObject().put("type", "unisdk_gray").put("raw_info", new JSONObject());
            DRPFAgent.getInst().sendDrpf(content, "p5gray", "netease_mcount", "unisdk_gray");
            String logged = null;
            // NativeRecorder.last is polled every 100 ms for up to 10 s, as the native log call
            // may come after sendDrpf returns.
            for (int i = 0; i < 100 && logged == null; i++) {
                Thread.sleep(100);
                logged = NativeRecorder.last("RemoteLogger.nativeLog(drpf_logger_p5gray");
            }
            assertNotNull(logged);
            assertTrue(logged, logged.contains("unisdk_gray"));
            // The logger for p5gray is created with the DRPF URL set in setUp.
            assertTrue(NativeRecorder.last("RemoteLogger.nativeCreate(drpf_logger_p5gray").contains(server.httpUrl() + "/drpf"));
        } finally {
            SpdlogGrayController.getInst().updateGrayConfig(false, null);
        }
    }
}
