package com.netease.ntunisdk.modules.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModulesManagerTest {

    @Test
    public void deviceInfoAnswersThroughTheModuleCallback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ModulesManager manager = ModulesManager.getInst();
        manager.reInit(context);
        final List<String> answers = new ArrayList<>();
        int id = manager.addModuleCallback("pharos", "deviceInfo", (source, module, data) -> answers.add(source + " " + module + " " + data));

        String returned = manager.extendFunc("pharos", "deviceInfo", "{\"methodId\":\"getNetworkInfoJson\"}");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        JSONObject info = new JSONObject(returned);
        assertEquals(cm.getActiveNetworkInfo().getType(), info.getInt("getType"));
        assertEquals("[pharos deviceInfo " + returned + "]", answers.toString());

        // An identifier stays the same from call to call; another caller's callback hears nothing.
        String udid = manager.extendFunc("orbitsdk", "deviceInfo", "{\"methodId\":\"getUDID\"}");
        assertEquals(32, udid.length());
        assertEquals(udid, manager.extendFunc("rum", "deviceInfo", "{\"methodId\":\"getDeviceBaseInfo\"}").replaceAll(".*\"udid\":\"(\\w+)\".*", "$1"));
        assertEquals(1, answers.size());
        assertTrue(manager.extendFunc("pharos", "deviceInfo", "{\"methodId\":\"noSuchMethod\"}").contains("\"respCode\":1"));
        manager.removeModuleCallback(id);
    }
}
