package com.netease.ntunisdk.modules.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.netease.pharos.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModulesManagerTest {

    @Test
    public void deviceInfoAnswersThroughTheModuleCallback() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ModulesManager.getInst().reInit(game);
        final List<String> answers = new ArrayList<>();

        // Pharos asks for the network under its own source and hears the answer in its callback.
        Utils.getNetworkInfoJson((source, module, data) -> answers.add(source + " " + module + " " + data));
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("pharos_network deviceInfo {"));
        JSONObject network = new JSONObject(answers.get(0).substring(answers.get(0).indexOf('{')));
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(cm.getActiveNetworkInfo().getType(), network.getInt("getType"));

        // Its queries under another source answer by return only; ids stay the same call to call.
        String udid = Utils.callDeviceInfo("getUDID");
        assertEquals(32, udid.length());
        assertEquals(udid, Utils.callDeviceInfo("getUDID"));
        // the transaction id is made once a process, from the UDID of that time
        assertTrue(Utils.callDeviceInfo("getTransId").matches("\\w{32}_\\d+_\\d{9}"));
        assertEquals(1, answers.size());
        assertEquals(1, new JSONObject(Utils.callDeviceInfo("noSuchMethod")).getInt("respCode"));
    }
}
