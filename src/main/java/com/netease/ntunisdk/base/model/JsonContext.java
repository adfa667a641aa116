/*
 * Carries one extendFunc request. The raw string is parsed once, at construction, into json;
 * handlers may then edit json, and doCb sends the result back. The answer goes to the request's
 * own listener when there is one, else to the current SdkBase's extendFuncCall, else only into a
 * warning log.
 */
package com.netease.ntunisdk.base.model;

import android.app.Activity;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One extendFunc request on its way through SdkBase: the JSON, its extra arguments, the context it
 * came from, and where its answer goes (its own listener, else the game's).
 */
public class JsonContext {
    public final String jsonStr;
    /** The request; a handler may change it and answer with it through doCb. */
    public JSONObject json;
    public final Object[] params;
    public final OnExtendFuncListener listener;
    public final Activity activity;

    public JsonContext(String jsonStr, OnExtendFuncListener listener) {
        this(jsonStr, null, listener, null);
    }

    public JsonContext(String jsonStr, Object[] params, OnExtendFuncListener listener, Activity activity) {
        this.jsonStr = jsonStr;
        this.params = params;
        this.listener = listener;
        this.activity = activity;
        // A null or malformed string leaves json null instead of throwing, so doCb then echoes
        // jsonStr unchanged.
        try {
            this.json = new JSONObject(jsonStr);
        } catch (JSONException | NullPointerException e) {
            this.json = null;
        }
    }

    /** Sends json as the answer. */
    public void doCb() {
        String answer = json != null ? json.toString() : jsonStr;
        if (listener != null) {
            listener.onExtendFuncCall(answer);
            // The return keeps a request that has its own listener from also reaching the channel.
            return;
        }
        GamerInterface inst = SdkMgr.getInst();
        if (inst instanceof SdkBase) {
            ((SdkBase) inst).extendFuncCall(answer);
        } else {
            UniSdkUtils.w("UniSDK JsonContext", "no channel to answer: " + answer);
        }
    }
}
