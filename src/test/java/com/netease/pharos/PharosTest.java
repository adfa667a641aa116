/*
 * One Robolectric test of Pharos through the game's JSON entry point and of PharosDiagnose. After
 * the game starts, probe, qos and harbor requests go to Channel.extendFunc, and the answers are
 * read back from the native callbacks that GameStart records. startDiagnose then runs with a
 * direct executor, and the main looper is drained so the result callback has fired before it is
 * checked.
 */
package com.netease.pharos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.pharos.diagnose.DiagnoseConfig;
import com.netease.pharos.diagnose.PharosDiagnose;

import nativestub.NativeRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Pharos as the game drives it: the engine's requests go through Channel.extendFunc to the base,
 * which hands them to PharosProxy; Channel's listener hands the answers to the engine. The native
 * library is a stand-in that answers from the request.
 */
@RunWith(RobolectricTestRunner.class)
public class PharosTest {

    @Test
    public void probeQosAndHarborReachTheEngineAndDiagnoseTheCallback() throws Exception {
        GameStart.start();
        Channel.getInstance().extendFunc("{\"methodId\":\"pharosprobe\",\"ip\":\"127.0.0.1\",\"port\":\"4700\"}");
        Channel.getInstance().extendFunc("{\"methodId\":\"pharosqos\",\"project\":\"g0\"}");
        Channel.getInstance().extendFunc("{\"methodId\":\"pharosharbor\",\"project\":\"g0\"}");

        String probe = GameStart.last("Channel.NativeOnPharosProbe(");
        // The message argument prints every recorded call if the probe answer is missing.
        assertNotNull(GameStart.calls().toString(), probe);
        // Strips the recorded call text up to the opening parenthesis and the closing one, leaving
        // the JSON argument to parse. The probe request names no project, so g100na in the policy
        // has to come from the config asset.
        JSONObject policy = new JSONObject(probe.substring(probe.indexOf('(') + 1, probe.length() - 1)).getJSONObject("policy");
        assertEquals("127.0.0.1", policy.getString("ip"));
        assertEquals("4700", policy.getString("port"));
        assertEquals("the game id of the config asset", "g100na", policy.getString("project"));
        assertTrue(GameStart.last("Channel.NativeOnPharosQos(").contains("\"methodId\":\"pharosqos\""));
        assertTrue(GameStart.last("Channel.NativeOnPharosHarbor(").contains("\"methodId\":\"pharosharbor\""));
        assertTrue(NativeRecorder.calls().toString(), NativeRecorder.calls().contains("Pharos.nativeInit()"));

        DiagnoseConfig config = new DiagnoseConfig().url("https://login.game.test/v2/").enable(true).dnsTest(true);
        // A one-element array, because the lambda can only assign into an effectively final
        // holder.
        final JSONObject[] result = new JSONObject[1];
        // Runnable::run executes the diagnose work on the calling thread; idling the main looper
        // afterwards lets any posted callback run before result[0] is read.
        PharosDiagnose.startDiagnose(config, r -> result[0] = r, Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result[0]);
        assertEquals("pharosdiagnose", result[0].getString("methodId"));
        assertEquals("https://login.game.test/v2/", result[0].getString("url"));
        assertTrue(NativeRecorder.last("Pharos.diagnose(").contains("\"dns\":{\"host\":\"login.game.test\"}"));
    }
}
