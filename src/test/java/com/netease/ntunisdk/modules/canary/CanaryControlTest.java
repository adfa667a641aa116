/*
 * Tests the canary control against StandInServer's rollout config for the game g100na, reached
 * under the name localhost through a UNISDK_CANARY_CONTROL file written before each test.
 * coldStart clears the implementation's static instance by reflection, so the next getInstance
 * acts as in a new process while what the last fetch cached remains. The first test lets ntInit
 * register and fetch the base's features, then checks the sync answers, the async view that keeps
 * what the session started with, and the cached answers after a restart with the server gone. The
 * second test covers a refused empty request, the product switch of FeatureContext, and a network
 * error that keeps the last config.
 */
package com.netease.ntunisdk.modules.canary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;


import com.netease.game.GameStart;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import com.netease.ntunisdk.base.canary.CanaryRegisterSDK;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CanaryControlTest {

    /** The canary config of the game id that the config asset gives. */
    private static final String CONFIG_PATH = "/g100na/sdk/get_sdk_config_info";
    private StandInServer server;
    /** The canary requests that the stand-in server had before this test. */
    private int before;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.get();
        // Requests are counted from here, so get(before) skips canary requests made earlier in the
        // run.
        before = server.requests(CONFIG_PATH).size();
        // the canary host by the name localhost, so that "server gone" leaves the other tests' requests alone
        try (FileWriter out = new FileWriter(new File(context.getExternalFilesDir(null), "UNISDK_CANARY_CONTROL"))) {
            // The host name is changed to localhost, so setGone on that name cuts off only this
            // control's requests.
            out.write("{\"host\":\"" + server.httpsAddress().replace("127.0.0.1", "localhost") + "\"}");
        }
    }

    @After
    public void tearDown() {
        // The host comes back even when a test fails, since the server is shared by the run.
        server.setGone("localhost", false);
    }

    /** A new process: the control starts cold, as on an app start. */
    private static ICanaryControl coldStart() throws Exception {
        // instance is a static field of CanaryControlImpl; once it is null, getInstance builds a
        // new control, while what the old one cached stays.
        Field instance = CanaryControlImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return CanaryControl.getInstance();
    }

    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        // The game id matches CONFIG_PATH, so requests go to the same rollout.
        params.put("gameId", "g100na");
        params.put("udid", "device-1");
        params.put("appChannel", "netease");
        return params;
    }

    private static void startGame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        SdkBase base = (SdkBase) SdkMgr.getInst();
        GameStart.standIn(base);
        // ntInit registers the base's features and starts the control; its result is ignored.
        base.ntInit(code -> { });
    }

    /** Hears each config update as "updated" and each failure as its reason. */
    private static ICanaryControl.ConfigUpdateListener recorder(final List<String> events) {
        // Both callbacks append to the same list, so its order records successes and failures as
        // they happened.
        return new ICanaryControl.ConfigUpdateListener() {
            @Override
            public void onConfigUpdated() {
                events.add("updated");
            }

            @Override
            public void onConfigUpdateFailed(String error) {
                events.add(error);
            }
        };
    }

    private static void awaitUpdate(List<String> events, int count) throws Exception {
        // Waits at most 200 rounds of 25 ms, about 5 s, draining the main looper each round; on
        // timeout it returns quietly and the assertions that follow fail instead.
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registeredFeaturesAreFetchedCachedAndAnswered() throws Exception {
        // common_net at 100 with an extra and async_init at 0: the first must be on with that
        // extra, the second off.
        server.setRollout("base", "common_net", 100, "{\"domain_whitelist\":[\"a.example\"]}");
        server.setRollout("base", "async_init", 0, null);
        final List<String> events = new ArrayList<>();
        ICanaryControl.ConfigUpdateListener listener = recorder(events);

        // The game starts the channel frame: ntInit registers the base's features and starts
        // the control for the configured game.
        ICanaryControl control = coldStart();
        // The listener is added before startGame, so the result of the first fetch is heard.
        control.addConfigUpdateListener(listener);
        startGame();
        awaitUpdate(events, 1);

        assertEquals("[updated]", events.toString());
        // get(before) is the first canary request made by this test.
        StandInServer.Request first = server.requests(CONFIG_PATH).get(before);
        String request = first.uri + " " + first.body;
        // The request URI carries the control's fingerprint as a query parameter.
        assertTrue(request, request.startsWith(CONFIG_PATH + "?fingerprint=" + control.getFingerprint()));
        // The body gives the base version and both features, async_init before common_net.
        assertTrue(request, request.contains("\"base\":{\"sdk_version\":\"" + SdkMgr.getBaseVersion() + "\",\"function\":[\"async_init\",\"common_net\"]}"));
        assertTrue(control.isFeatureEnabledSync("base", "common_net", new FeatureContext()));
        assertFalse(control.isFeatureEnabledSync("base", "async_init", new FeatureContext()));
        assertEquals("{\"domain_whitelist\":[\"a.example\"]}", control.getFeatureExtraSync("base", "common_net"));
        // executeFeatureSync answers the same as isFeatureEnabledSync for these two features.
        assertEquals(true, control.executeFeatureSync("base", "common_net", new FeatureContext()));
        assertEquals(false, control.executeFeatureSync("base", "async_init", new FeatureContext()));
        // The session's async view keeps what it started with: nothing was cached before.
        assertNull(control.getFeatureExtra("base", "common_net"));

        // The next start answers the async view from the cached config, before any new fetch.
        server.setGone("localhost", true);
        // With the server gone, the new control can only answer from what the first fetch cached.
        control = coldStart();
        startGame();
        assertTrue(control.isFeatureEnabled("base", "common_net", new FeatureContext()));
        assertEquals(true, control.executeFeature("base", "common_net", new FeatureContext()));
        // Both a product switch of "0" and the server's 0 leave async_init off.
        assertFalse(control.isFeatureEnabled("base", "async_init", new FeatureContext("0")));
        control.removeConfigUpdateListener(listener);
    }

    @Test
    public void productSwitchAndFailedFetchesFollowTheirRules() throws Exception {
        server.setRollout("base", "common_net", 100, null);
        final List<String> events = new ArrayList<>();
        ICanaryControl.ConfigUpdateListener listener = recorder(events);
        ICanaryControl control = coldStart();
        control.addConfigUpdateListener(listener);
        // Nothing registered: the server refuses the empty request.
        control.initialize(context, params());
        awaitUpdate(events, 1);
        // The first event is the refusal, reported with the HTTP 400 code.
        assertTrue(events.toString(), events.get(0).startsWith("Server returned error: code=400"));

        // register adds the base's features, so the next request is not empty.
        CanaryRegisterSDK.register();
        control.updateCanaryConfigAsync();
        awaitUpdate(events, 2);
        // Without overlay the product switch wins over the server's selection.
        assertTrue(control.isFeatureEnabledSync("base", "common_net", new FeatureContext()));
        // A product switch of "0" turns common_net off although its rollout is 100.
        assertFalse(control.isFeatureEnabledSync("base", "common_net", new FeatureContext("0")));
        // A product switch of "1" turns async_init on, whatever the server selected.
        assertTrue(control.isFeatureEnabledSync("base", "async_init", new FeatureContext("1")));

        // Server gone: the listeners hear it and the last config stays.
        server.setGone("localhost", true);
        control.updateCanaryConfigAsync();
        awaitUpdate(events, 3);
        // The failed fetch is the third event, reported as "Network error".
        assertEquals("Network error", events.get(2));
        // The config from the last successful fetch still answers.
        assertTrue(control.isFeatureEnabledSync("base", "common_net", new FeatureContext()));
        control.removeConfigUpdateListener(listener);
    }
}
