package com.netease.ntunisdk.modules.canary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import canarystub.CanaryServer;

import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CanaryControlTest {

    private CanaryServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = CanaryServer.start();
        try (FileWriter out = new FileWriter(new File(context.getExternalFilesDir(null), "UNISDK_CANARY_CONTROL"))) {
            out.write("{\"host\":\"" + server.host() + "\"}");
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process: the control starts cold, as on an app start. */
    private static ICanaryControl coldStart() throws Exception {
        Field instance = CanaryControlImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return CanaryControl.getInstance();
    }

    private static void register(ICanaryControl control) {
        List<Feature> features = new ArrayList<>();
        features.add(new Feature("common_net", ctx -> "default", ctx -> "canary", "CommonNet"));
        features.add(new Feature("async_init", ctx -> "default", ctx -> "canary", "Asynchronous initialization"));
        control.registerSDK(new SDKInfo("unisdk_base", "1.0.0", features));
    }

    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<>();
        params.put("gameId", "g1");
        params.put("udid", "device-1");
        params.put("appChannel", "netease");
        return params;
    }

    private static void awaitUpdate(List<String> events, int count) throws Exception {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registeredFeaturesAreFetchedCachedAndAnswered() throws Exception {
        server.setRollout("unisdk_base", "common_net", 100, "{\"domain_whitelist\":[\"a.example\"]}");
        server.setRollout("unisdk_base", "async_init", 0, null);
        final List<String> events = new ArrayList<>();
        ICanaryControl.ConfigUpdateListener listener = new ICanaryControl.ConfigUpdateListener() {
            @Override
            public void onConfigUpdated() {
                events.add("updated");
            }

            @Override
            public void onConfigUpdateFailed(String error) {
                events.add("failed " + error);
            }
        };

        ICanaryControl control = coldStart();
        register(control);
        control.addConfigUpdateListener(listener);
        control.initialize(context, params());
        awaitUpdate(events, 1);

        assertEquals("[updated]", events.toString());
        String request = server.requests().get(0);
        assertTrue(request, request.startsWith("/g1/sdk/get_sdk_config_info?fingerprint=" + control.getFingerprint()));
        assertTrue(request, request.contains("\"function\":[\"common_net\",\"async_init\"]"));
        assertTrue(control.isFeatureEnabledSync("unisdk_base", "common_net", new FeatureContext()));
        assertFalse(control.isFeatureEnabledSync("unisdk_base", "async_init", new FeatureContext()));
        assertEquals("{\"domain_whitelist\":[\"a.example\"]}", control.getFeatureExtraSync("unisdk_base", "common_net"));
        assertEquals("canary", control.executeFeatureSync("unisdk_base", "common_net", new FeatureContext()));
        assertEquals("default", control.executeFeatureSync("unisdk_base", "async_init", new FeatureContext()));
        // The session's async view keeps what it started with: nothing was cached before.
        assertNull(control.getFeatureExtra("unisdk_base", "common_net"));

        // The next start answers the async view from the cached config, before any new fetch.
        server.stop();
        control = coldStart();
        register(control);
        control.initialize(context, params());
        assertTrue(control.isFeatureEnabled("unisdk_base", "common_net", new FeatureContext()));
        assertEquals("canary", control.executeFeature("unisdk_base", "common_net", new FeatureContext()));
        assertFalse(control.isFeatureEnabled("unisdk_base", "async_init", new FeatureContext("0")));
        control.removeConfigUpdateListener(listener);
    }

    @Test
    public void productSwitchAndFailedFetchesFollowTheirRules() throws Exception {
        server.setRollout("unisdk_base", "common_net", 100, null);
        final List<String> events = new ArrayList<>();
        ICanaryControl.ConfigUpdateListener listener = new ICanaryControl.ConfigUpdateListener() {
            @Override
            public void onConfigUpdated() {
                events.add("updated");
            }

            @Override
            public void onConfigUpdateFailed(String error) {
                events.add(error);
            }
        };
        ICanaryControl control = coldStart();
        control.addConfigUpdateListener(listener);
        // Nothing registered: the server refuses the empty request.
        control.initialize(context, params());
        awaitUpdate(events, 1);
        assertTrue(events.toString(), events.get(0).startsWith("Server returned error: code=400"));

        register(control);
        control.updateCanaryConfigAsync();
        awaitUpdate(events, 2);
        // Without overlay the product switch wins over the server's selection.
        assertTrue(control.isFeatureEnabledSync("unisdk_base", "common_net", new FeatureContext()));
        assertFalse(control.isFeatureEnabledSync("unisdk_base", "common_net", new FeatureContext("0")));
        assertTrue(control.isFeatureEnabledSync("unisdk_base", "async_init", new FeatureContext("1")));

        // Server gone: the listeners hear it and the last config stays.
        server.stop();
        control.updateCanaryConfigAsync();
        awaitUpdate(events, 3);
        assertEquals("Network error", events.get(2));
        assertTrue(control.isFeatureEnabledSync("unisdk_base", "common_net", new FeatureContext()));
        control.removeConfigUpdateListener(listener);
    }
}
