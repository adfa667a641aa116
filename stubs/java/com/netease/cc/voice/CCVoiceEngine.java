// Stand-in for the CC voice engine (CCVoiceEngine): no audio and no voice server; it tracks whether the engine is loaded and started and answers each command with a JSON event built from it.
package com.netease.cc.voice;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Queue;

public class CCVoiceEngine {
    private static Context sContext = null;
    private static boolean sStarted = false;
    private static final Queue<JNIRetObject> sEvents = new ArrayDeque<>();

    public static synchronized void Load(Context context) {
        sContext = context;
    }

    /** 0 when started, -1 before Load. */
    public static synchronized int StartCCMini(Context context, boolean val) {
        if (sContext == null) {
            return -1;
        }
        sStarted = true;
        sEvents.add(new JNIRetObject(0, event("started", null), 0));
        return 0;
    }

    public static synchronized int CloseCCMini() {
        if (!sStarted) {
            return -1;
        }
        sStarted = false;
        sEvents.add(new JNIRetObject(0, event("closed", null), 0));
        return 0;
    }

    /** Answers the command with {"event":"control","cmd":...}; retVal -1 when not started or not JSON. */
    public static synchronized JNIRetObject ControlMini(String jsoncmd, int type) {
        if (!sStarted) {
            return new JNIRetObject(-1, "", type);
        }
        try {
            return new JNIRetObject(0, event("control", new JSONObject(jsoncmd)), type);
        } catch (JSONException e) {
            return new JNIRetObject(-1, "", type);
        }
    }

    /** The next queued event, or null when none is left. */
    public static synchronized JNIRetObject GetJsonData() {
        return sEvents.poll();
    }

    public static synchronized int SetAudioFormatJNI(int type) {
        return 0;
    }

    private static String event(String name, JSONObject cmd) {
        try {
            JSONObject json = new JSONObject().put("event", name);
            if (cmd != null) {
                json.put("cmd", cmd);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
