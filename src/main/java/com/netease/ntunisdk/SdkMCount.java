/*
 * Connects the MCount client-log agent to the UniSDK framework and relays selected client-log
 * steps back to the game. Construction sets channel flags, hooks CanaryHelper gray-config updates
 * into SpdlogGrayController, and starts ClientLogAgent with a save listener. init pushes app and
 * channel props into the agent's config, asks CanaryHelper to notify the gray config, and reports
 * 0. Each saved step passes a whitelist taken from the CLIENTLOG_CALLBACK_STEP_WHITELIST prop, and
 * matching steps go to the game as ClientLogStepCallback JSON.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.ClientLogAgent;
import com.netease.mcount.MCountConfig;
import com.netease.mcount.clientlog.ClientLogEventListener;
import com.netease.mcount.spdlog.SpdlogGrayController;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.netease_mcount.CanaryHelper;
import com.netease.ntunisdk.netease_mcount.StubSdkBase;
import com.netease.ntunisdk.utils.MCountUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkMCount extends StubSdkBase {
    public static final String TAG = "UniSDK NeteaseMCount";
    private static final String VER            = ClientLogAgent.getSDKVersion();
    private static final String CHANNEL        = "netease_mcount";

    /**
     * Parsed whitelist, paired with the raw prop text it came from. Both start empty or null, so
     * an unset prop matches the cache on first use.
     */
    private Set<String> mCachedClientLogStepSet = Collections.emptySet();
    private volatile String mCachedClientLogStepWhitelist;

    public SdkMCount(Context context) {
        super(context);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("MODE_HAS_MCOUNT_CLIENT_LOG_INITED", true);
        initCanaryControl();
        preInit(context);
    }

    private void initCanaryControl() {
        // The callback is set before register, so it is in place for any notification, including
        // the one init requests.
        CanaryHelper.getInstance().setGrayConfigCallback(new CanaryHelper.GrayConfigCallback() {
            @Override
            public void onGrayConfigUpdated(boolean isGrayHit, JSONObject configExtra) {
                // 灰度配置更新时转交 SpdlogGrayController
                SdkMCount.this.updateGrayConfig(isGrayHit, configExtra);
            }
        });
        CanaryHelper.getInstance().register(VER);
    }

    private void preInit(Context context) {
        UniSdkUtils.d(TAG, "preInit... " + VER);
        // Started during construction with a null second argument; the app and channel config is
        // applied later by fullInit.
        ClientLogAgent.getInst().init(context, null);
        registerClientLogEventListener();
    }

    private void registerClientLogEventListener() {
        ClientLogAgent.getInst().setClientLogEventListener(new ClientLogEventListener() {
            @Override
            public void onClientLogSave(String category, String subCategory, String step, Map<String, Object> params) {
                onClientLogStepCallback(step, params);
            }
        });
    }

    /**
     * Steps are forwarded only if non-empty and whitelisted, so an unset or blank prop forwards
     * nothing.
     */
    private void onClientLogStepCallback(String step, Map<String, Object> params) {
        if (TextUtils.isEmpty(step)) {
            return;
        }
        Set<String> whitelist = getStepWhitelistSet();
        if (whitelist.isEmpty() || !whitelist.contains(step)) {
            return;
        }
        // Any failure here, including a null params map, is logged and the step is dropped.
        try {
            // ts falls back to 0 when missing or not numeric; an Integer 5 becomes 5L through
            // longValue.
            long ts = 0L;
            Object tsObj = params.get("ts");
            if (tsObj instanceof Long) {
                ts = (Long) tsObj;
            } else if (tsObj instanceof Number) {
                ts = ((Number) tsObj).longValue();
            }

            JSONObject rawInfoJson;
            Object rawInfoObj = params.get("raw_info");
            // A raw_info that is not a JSONObject, such as a Map, is replaced by an empty object
            // rather than converted.
            if (rawInfoObj instanceof JSONObject) {
                rawInfoJson = (JSONObject) rawInfoObj;
            } else {
                rawInfoJson = new JSONObject();
            }

            // unisdk_code is copied only when present, keeping whatever type it had.
            Object unisdkCode = params.get("unisdk_code");

            JSONObject json = new JSONObject();
            json.put("methodId", "ClientLogStepCallback");
            json.put("step", step);
            json.put("ts", ts);
            if (unisdkCode != null) {
                json.put("unisdk_code", unisdkCode);
            }
            json.put("raw_info", rawInfoJson);
            String result = json.toString();
            UniSdkUtils.d(TAG, "ClientLogStepCallback: " + result);
            extendFuncCall(result);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "ClientLogStepCallback error: " + e.getMessage());
        }
    }

    private Set<String> getStepWhitelistSet() {
        // The prop is read on every callback, so changes take effect at once; the text is
        // re-parsed only when it differs from the cached text.
        String configVal = SdkMgr.getInst().getPropStr("CLIENTLOG_CALLBACK_STEP_WHITELIST", null);
        if (TextUtils.equals(configVal, mCachedClientLogStepWhitelist)) {
            return mCachedClientLogStepSet;
        }
        Set<String> set;
        if (TextUtils.isEmpty(configVal)) {
            set = Collections.emptySet();
        } else {
            set = new HashSet<>();
            // For example, "login, pay,,start " yields {login, pay, start}: entries are trimmed
            // and blanks are dropped.
            for (String step : configVal.split(",")) {
                String trimmed = step.trim();
                if (!trimmed.isEmpty()) {
                    set.add(trimmed);
                }
            }
        }
        mCachedClientLogStepWhitelist = configVal;
        mCachedClientLogStepSet = set;
        return set;
    }

    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init... " + VER);
        // Config is applied before the gray config is notified, and the listener receives 0
        // whatever fullInit did.
        fullInit();
        CanaryHelper.getInstance().notifyGrayConfig();
        UniSdkUtils.d(TAG, "NeteaseMCount.onInitFinish: OK");
        onInitFinish(listener, 0);
    }

    private void updateGrayConfig(boolean isGrayHit, JSONObject configExtra) {
        UniSdkUtils.d(TAG, "updateGrayConfig - isGrayHit: " + isGrayHit + ", configExtra: " + configExtra);
        SpdlogGrayController.getInst().updateGrayConfig(isGrayHit, configExtra);
    }

    private void fullInit() {
        UniSdkUtils.d(TAG, "fullInit... " + VER);
        // For NetEase channels the agent's config is left unchanged.
        if(MCountUtils.isNeteaseChannel()) {
            return;
        }
        // APPID and JF_GAMEID default to "none" when unset.
        String subAppKey = SdkMgr.getInst().getPropStr("APPID", "none");
        String appUniqueId = SdkMgr.getInst().getPropStr("JF_GAMEID", "none");
        MCountConfig config = new MCountConfig.Builder()
                .subAppKey(subAppKey)
                .appUniqueId(appUniqueId)
                .appChannel(SdkMgr.getInst().getAppChannel())
                .loginChannel(SdkMgr.getInst().getChannel())
                .build();
        ClientLogAgent.getInst().updateConfig(config);
    }

    private void onInitFinish(OnFinishInitListener listener, int code) {
        // A null listener is accepted and simply not notified.
        if (listener == null) {
            return;
        }
        listener.finishInit(code);
    }

    private void innerExtendFunc(String jsonStr) throws Exception {
        JSONObject jsonObject = new JSONObject(jsonStr);
        String channel = jsonObject.optString("channel");
        // getString throws when methodId is absent, unlike optString for channel; the parsed
        // values are only logged.
        final String methodId = jsonObject.getString("methodId");
        UniSdkUtils.d(TAG, "innerExtendFunc: " + methodId + " " + channel);
    }

    private void onExtendFuncCall(String methodId, JSONObject data, int code, String msg) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("channel", getChannel());
            jsonData.put("methodId", methodId);
            if (data != null) {
                jsonData.put("result", data);
            }
            // respCode and respMsg are fixed at success; the real outcome travels in errorCode and
            // errorMsg.
            jsonData.put("respCode", 0);
            jsonData.put("respMsg", "success");
            jsonData.put("errorCode", code);
            jsonData.put("errorMsg", msg);
            UniSdkUtils.d(TAG, "onExtendFuncCall: " + jsonData.toString());
            extendFuncCall(jsonData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both version getters report the ClientLogAgent version, read once when the class loads.
     */
    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    protected String getUniSDKVersion() {
        return VER;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

}
