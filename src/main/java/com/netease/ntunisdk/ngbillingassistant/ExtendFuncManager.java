/*
 * A lazily created singleton that loads the billing assistant handlers by reflection from a fixed
 * list of class names in this package. It maps each method id a handler reports to that handler
 * and forwards calls and lifecycle events to them. init stores the SdkBase used to answer unknown
 * methods and registers createTicket as a verify method id on the ngbilling_assistant channel
 * through SdkMgr. A class that fails to load, instantiate or cast is skipped, so its method ids
 * stay unmapped.
 */
package com.netease.ntunisdk.ngbillingassistant;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendFuncManager {

    private static final String TAG = "SdkNgBillingAssistant";

    /**
     * These are simple names, prefixed with this package in the constructor. Each class needs an
     * accessible no-argument constructor for newInstance.
     */
    private static final String[] CLASSES_NAME = new String[]{
            "QueryPreferenceHostId",
            "OpenLimitedConsumptionDialog",
            "QueryLimitedProduct",
            "CreateTicket",
            "QueryRoleInfoOfAccount"
    };

    private final HashMap<String, ExtendFuncInterface> methodIdMap = new HashMap<>();
    private final HashSet<ExtendFuncInterface> instSet = new HashSet<>();

    private static ExtendFuncManager instance;

    /**
     * Set only by init. Until init runs, replies for unknown methods are dropped.
     */
    private SdkBase sdkBase;

    /**
     * Construction, and with it all the reflective loading, happens on the first call.
     */
    public static ExtendFuncManager getInstance() {
        if (instance == null) {
            instance = new ExtendFuncManager();
        }
        return instance;
    }

    private ExtendFuncManager() {
        for (String className : CLASSES_NAME) {
            className = "com.netease.ntunisdk.ngbillingassistant." + className;
            try {
                ExtendFuncInterface afi = (ExtendFuncInterface) this.getClass().getClassLoader().loadClass(className).newInstance();
                if (afi.getMethodIds() != null) {
                    for (String methodId : afi.getMethodIds()) {
                        // A later class reporting the same method id replaces the earlier mapping,
                        // but both stay in instSet for lifecycle events.
                        methodIdMap.put(methodId, afi);
                    }
                    // A handler whose getMethodIds returns null gets neither calls nor lifecycle
                    // events.
                    instSet.add(afi);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void init(SdkBase sdkBase) {
        this.sdkBase = sdkBase;

        JSONObject json = new JSONObject();
        JSONArray verifyMethodIDs = new JSONArray();

        try {
            verifyMethodIDs.put("createTicket");
            json.put("methodId", "registerVerifyMethodID");
            json.put("verifyChannelName", "ngbilling_assistant");
            json.put("verifyMethodIDs", verifyMethodIDs);
            SdkMgr.getInst().ntExtendFunc(json.toString());
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "registerVerifyMethodID" + " JSONException: " + e.getMessage());
        }
    }

    /**
     * The channel argument is really the method id used as the map key. An unmapped id is answered
     * with NO_EXIST_METHOD only when the JSON has a non-empty channel field, and an empty id is
     * ignored.
     */
    public void extendFunc(final String channel, final JSONObject jsonObject, SdkBase sdk, Context context) {
        if (methodIdMap != null && !TextUtils.isEmpty(channel)) {
            if (methodIdMap.containsKey(channel)) {
                methodIdMap.get(channel).extendFunc(channel, jsonObject, sdk, context);
            } else {
                if (!TextUtils.isEmpty(jsonObject.optString("channel"))) {
                    extendFunCallNotMethod(jsonObject);
                }
            }
        }
    }

    /**
     * In this overload only mapped ids pass the outer test, so an unknown id gets no reply.
     */
    public void extendFunc(final String channel, final JSONObject jsonObject, SdkBase sdk, Context context, Object... objects) {
        if (methodIdMap != null && !TextUtils.isEmpty(channel) && methodIdMap.containsKey(channel)) {
            if (methodIdMap.containsKey(channel)) {
                methodIdMap.get(channel).extendFunc(channel, jsonObject, sdk, context, objects);
            } else {
                if (!TextUtils.isEmpty(jsonObject.optString("channel"))) {
                    extendFunCallNotMethod(jsonObject);
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context) {
        // Every loaded handler receives the event, in HashSet iteration order, which is not fixed.
        for (ExtendFuncInterface ext : instSet) {
            ext.onActivityResult(requestCode, resultCode, data, sdk, context);
        }
    }

    public void onResume(SdkBase sdk, Context context) {
        for (ExtendFuncInterface ext : instSet) {
            ext.onResume(sdk, context);
        }
    }

    /**
     * Marks the request NO_EXIST_METHOD and echoes it back. If that throws, the reply falls back
     * to UNKNOWN_ERROR.
     */
    private void extendFunCallNotMethod(final JSONObject jsonObject) {
        try {
            ExtendCode.formatResult(jsonObject, ExtendCode.NO_EXIST_METHOD);

            if (sdkBase != null) {
                sdkBase.extendFuncCall(jsonObject.toString());
            }
        } catch (Exception e) {
            ExtendCode.formatResult(jsonObject, ExtendCode.UNKNOWN_ERROR);

            if (sdkBase != null) {
                sdkBase.extendFuncCall(jsonObject.toString());
            }
        }
    }

    /**
     * Handler contract: getMethodIds names the ids routed to the handler, the two extendFunc
     * overloads receive those calls, and every loaded handler gets the lifecycle hooks.
     */
    public interface ExtendFuncInterface {

        void extendFunc(String channel, JSONObject jsonObject, SdkBase sdk, Context context);

        void extendFunc(String channel, JSONObject jsonObject, SdkBase sdk, Context context, Object... objects);

        String[] getMethodIds();

        void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context);

        void onResume(SdkBase sdk, Context context);
    }
}
