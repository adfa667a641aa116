package com.netease.pharos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.netease.pharos.diagnose.DiagnoseConfig;
import com.netease.pharos.diagnose.PharosDiagnose;

import java.util.ArrayList;
import java.util.List;

import nativestub.NativeRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Pharos as the game drives it: PharosProxy set up the way SDKPharos does for Channel, a listener
 * that sorts results the way Channel's does, the native library a stand-in that answers from the
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class PharosTest {

    @Test
    public void probeQosAndHarborReachTheListenerAndDiagnoseTheCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> engine = new ArrayList<>();
        PharosProxy proxy = PharosProxy.getInstance();
        proxy.init(activity, "g0");
        proxy.setPharosListener(new PharosListener() {
            @Override
            public void onResult(JSONObject info) {
                for (String key : new String[]{"policy", "qos", "server"}) {
                    if (info.has(key)) {
                        engine.add(key + " " + info.optString("methodId"));
                    }
                }
            }
        });

        proxy.setmIp("127.0.0.1");
        proxy.start();
        proxy.pharosFunc(new JSONObject().put("methodId", "pharosqos").put("project", "g0"));
        proxy.pharosFunc(new JSONObject().put("methodId", "pharosharbor").put("project", "g0"));

        assertEquals("[policy pharosprobe, qos pharosqos, server pharosharbor]", engine.toString());
        String probe = NativeRecorder.last("Pharos.harbor(");
        assertNotNull(probe);
        assertTrue(NativeRecorder.calls().toString(), NativeRecorder.calls().contains("Pharos.nativeInit()"));

        DiagnoseConfig config = new DiagnoseConfig().url("https://login.game.test/v2/").enable(true).dnsTest(true);
        final JSONObject[] result = new JSONObject[1];
        PharosDiagnose.startDiagnose(config, r -> result[0] = r, Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result[0]);
        assertEquals("pharosdiagnose", result[0].getString("methodId"));
        assertEquals("https://login.game.test/v2/", result[0].getString("url"));
        assertTrue(NativeRecorder.last("Pharos.diagnose(").contains("\"dns\":{\"host\":\"login.game.test\"}"));
    }
}
