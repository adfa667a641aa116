/*
 * Tests SdkBase as Channel drives it: start builds a fresh activity, inits SdkMgr, hands the
 * instance to GameStart.standIn, applies name and value props and calls ntInit, collecting the
 * game's callbacks in game. The tests check that every class listed under SDK_CLASSES in the
 * ntunisdk_config asset has hasInit set, that ntExtendFunc reaches both the httpdns plug-in and
 * the base, and that DRPF events, client logs and device info reach StandInServer. The client-log
 * and device-info tests rely on state that outlives a start in the same process: a refused record
 * is sent again, and device info goes out only once.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel frame driven as com.netease.messiah.Channel drives it: the jobs start the config
 * asset's plug-ins through SdkMgr.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkBaseTest {
    /**
     * Every callback the game would get, in arrival order, as "init <code>" or the extend-func
     * JSON; tests clear it before counting their own answers.
     */
    private final List<String> game = new ArrayList<>();

    /** The start as Channel.initialize runs it, on a new activity, with the props given first. */
    private SdkBase start(String... props) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        SdkBase inst = (SdkBase) SdkMgr.getInst();
        GameStart.standIn(inst);
        // Props come as name, value pairs; a trailing name without a value is skipped because the
        // loop needs i + 1 inside the array, so {"A","1","B"} sets only A.
        for (int i = 0; i + 1 < props.length; i += 2) {
            inst.setPropStr(props[i], props[i + 1]);
        }
        // GAME_ENGINE is set after the caller's props, so a caller cannot override it.
        inst.setPropInt("GAME_ENGINE", 0);
        inst.ntInit(code -> game.add("init " + code));
        // The init answer is posted to the main looper; idling lets it land before start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return inst;
    }

    /** The config asset's channels all init, and ntInit is answered once. */
    @Test
    public void configChannelsAllInitAndTheGameHearsOnce() throws Exception {
        SdkBase inst = start();
        Activity activity = (Activity) inst.getMyCtx();
        // Exactly one init callback with code 0, although several plug-ins each init.
        assertEquals(List.of("init 0"), game);

        JSONArray classes;
        try (InputStream in = activity.getAssets().open("ntunisdk_config")) {
            classes = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("SDK_CLASSES");
        }
        List<String> inited = new ArrayList<>();
        // A listed class that is not in the instance map also fails below, since it can never be
        // in inited.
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
        // The listener is set after the init callback and game is cleared, so only the two answers
        // below are counted.
        inst.setExtendFuncListener(json -> game.add(json), 1);
        inst.ntExtendFunc("{\"channel\":\"httpdns\",\"methodId\":\"queryCachedDNSResultForDomain\",\"domain\":\"cdn.game.test\"}");
        // Without a channel key the base handles changeLocationFromGame itself and refuses with
        // error 1, because start never sets ENABLE_CHANGE_LOCATION.
        inst.ntExtendFunc("{\"methodId\":\"changeLocationFromGame\",\"playerRegion\":\"eu\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Both answers must be in send order: the httpdns query first, then the base's refusal.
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
        // The URL is set on the instance GameStart.start built, so the event goes to the server's
        // /drpf path.
        SdkMgr.getInst().setPropStr("UNISDK_DRPF_URL", hub.httpUrl() + "/drpf");
        Channel.getInstance().drpf(new JSONObject().put("project", "p2").put("source", "netease_global")
                .put("type", "unisdk_test").put("raw_info", new JSONObject().put("n", 1)).toString());

        StandInServer.Request drpf = hub.await("/drpf", 10000);
        assertNotNull(drpf);
        // The body is a JSON array of events; the one sent here is its first entry.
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
        String[] props = {"JF_CLIENT_LOG_URL", server.httpUrl() + "/sdk/clientlog"};
        SdkBase inst = start(props);
        server.setDown("127.0.0.1", true);
        try {
            inst.ntExtendFunc("{\"methodId\":\"saveClientLog\",\"step\":\"refused\"}");
            // At least one, since the queue may send the refused record more than once while the
            // host is still down.
            assertTrue(awaitRecords(server, "refused", 1) >= 1);
            server.setDown("127.0.0.1", false);
            inst.ntExtendFunc("{\"methodId\":\"saveClientLog\",\"step\":\"taken\"}");
            // Exactly one taken record: once accepted, it is not sent again.
            assertEquals(1, awaitRecords(server, "taken", 1));
            // With a count of 0 this returns after the first 100 ms wait, giving the refused sends
            // so far as the base for the check after the restart.
            int refused = awaitRecords(server, "refused", 0);

            // The second start in the same process sends the kept record once more, so the count
            // grows by exactly one.
            start(props);
            assertEquals(refused + 1, awaitRecords(server, "refused", refused + 1));
        } finally {
            // The server is shared with other tests, so the host comes back even when an assertion
            // fails.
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
        // Waits up to 5 s for the first upload, then a little longer and drains the looper, so
        // that work following the upload ends before the second start.
        for (int i = 0; i < 50 && server.requests("/sdc/devinfo").isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        start(props);
        // The second start gets 500 ms in which any upload would show up; exactly one must be
        // recorded in all.
        Thread.sleep(500);
        List<StandInServer.Request> sent = server.requests("/sdc/devinfo");
        assertEquals(1, sent.size());
        assertEquals("0", new JSONObject(sent.get(0).body).getString("IS_DEVICE_ROOTED"));
        // 32 characters is the length of the UDID kept by the deviceInfo module.
        assertEquals("the deviceInfo module's UDID", 32, new JSONObject(sent.get(0).body).getString("UDID").length());
    }

    /** Waits up to 15 s (the account channel's own start shares the queue) for count client-log records with the step; answers how many came. */
    private static int awaitRecords(StandInServer server, String step, int count) throws Exception {
        // n is reset every round because requests returns every record so far, not only new ones.
        int n = 0;
        for (int i = 0; i < 150; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            n = 0;
            for (StandInServer.Request r : server.requests("/sdk/clientlog")) {
                if (r.body.contains("\"step\":\"" + step + "\"")) {
                    n++;
                }
            }
            // Stops once count is reached, so a count of 0 stops in the first round; otherwise the
            // last count is returned after 150 rounds of 100 ms.
            if (n >= count) {
                break;
            }
        }
        return n;
    }
}
