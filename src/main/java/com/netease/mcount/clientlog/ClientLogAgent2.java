/*
 * Builds client-log records and transaction ids on top of whichever SDK instance is active.
 * resolveSdk returns SdkMgr's instance when there is one; otherwise it returns a stub, created
 * once, whose overridden getters return empty strings. wrapClientLogInfo parses the caller's JSON,
 * and fillCommonFields then writes identity, channel, version, device and time fields into it
 * through resolveSdk and UniSdkUtils. startUniTransaction and getUniTransactionId follow the same
 * mode, chosen by useNativeLog: both go through ClientLog, or both use the locally generated id
 * held in uniTransactionId.
 */
package com.netease.mcount.clientlog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.util.SdkClientLog;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.clientlog.ClientLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogAgent2 implements ClientLogHandle {
    private static final String TAG = "UniSDK ClientLogAgent";
    /**
     * The constructor swaps an Activity for its application context, so the stored context never
     * holds the Activity itself.
     */
    private final Context context;
    /**
     * These are refetched from the SDK only while they are still empty, so an empty answer is
     * retried on the next call.
     */
    private String cachedAppChannel;
    private String cachedChannel;
    /**
     * Boxed so that null means "not checked yet"; once useNativeLog sets it, the value is kept for
     * the life of this object.
     */
    private Boolean useNativeClientLog;
    private SdkBase sdkBase;
    /**
     * Stays empty until startUniTransaction runs in local mode.
     */
    private String uniTransactionId = "";

    public ClientLogAgent2(Context context) {
        this.context = context instanceof Activity ? context.getApplicationContext() : context;
    }

    /**
     * The overridden getters return empty strings and the overridden actions do nothing, so
     * lookups made before the SDK exists give empty values.
     */
    private SdkBase createFallbackSdk() {
        return new SdkBase(context) {
            public String getChannel() {
                return "";
            }

            public String getLoginSession() {
                return "";
            }

            public String getLoginUid() {
                return "";
            }

            public void checkOrder(OrderInfo orderInfo) {
            }

            public void init(OnFinishInitListener listener) {
            }

            public void login() {
            }

            public void logout() {
            }

            public void openManager() {
            }

            public void upLoadUserInfo() {
            }
        };
    }

    /**
     * The result has the form deviceId_millis_random; for a random value of 4217 the last part is
     * 000004217.
     */
    private String generateTransId() {
        String deviceId = UniSdkUtils.getDeviceUDID(context);
        String timestamp = String.valueOf(System.currentTimeMillis());
        // 生成9位随机数，不足9位前面补0
        int random = new Random().nextInt(1000000000);
        String randomStr = String.format(Locale.US, "%09d", random);
        return String.format("%s_%s_%s", deviceId, timestamp, randomStr);
    }

    /**
     * The live instance is checked on every call, so the stub stops being used as soon as SdkMgr
     * has an instance.
     */
    private GamerInterface resolveSdk() {
        GamerInterface inst = SdkMgr.getInst();
        if (inst == null) {
            if (sdkBase == null) {
                sdkBase = createFallbackSdk();
            }
            inst = sdkBase;
        }
        return inst;
    }

    private String resolveAppChannel() {
        // A non-empty ORIGIN_APP_CHANNEL property wins on every call and is never cached; only the
        // fallback getAppChannel value is cached.
        String str = resolveSdk().getPropStr("ORIGIN_APP_CHANNEL");
        if (!TextUtils.isEmpty(str)) {
            return str;
        }
        if (TextUtils.isEmpty(cachedAppChannel)) {
            cachedAppChannel = resolveSdk().getAppChannel();
        }
        return cachedAppChannel;
    }

    private String resolveChannel() {
        // Follows the same rule as resolveAppChannel, using ORIGIN_CHANNEL and getChannel.
        String str = resolveSdk().getPropStr("ORIGIN_CHANNEL");
        if (!TextUtils.isEmpty(str)) {
            return str;
        }
        if (TextUtils.isEmpty(cachedChannel)) {
            cachedChannel = resolveSdk().getChannel();
        }
        return cachedChannel;
    }

    @Override
    public String getPropStr(String key, String defaultValue) {
        return resolveSdk().getPropStr(key, defaultValue);
    }

    @Override
    public String getTransId() {
        return UniSdkUtils.getTransid(context);
    }

    @Override
    public boolean isEnabled() {
        // Logging counts as enabled unless UNISDK_LOG_STATUS is 0; when the property is missing it
        // defaults to 1.
        return resolveSdk().getPropInt("UNISDK_LOG_STATUS", 1) != 0;
    }

    @Override
    public String getUniTransactionId() {
        if (useNativeLog()) {
            return ClientLog.getInst().getUniTransactionId();
        } else {
            return uniTransactionId;
        }
    }

    private boolean useNativeLog() {
        // With no SDK instance, local mode is used and nothing is cached, so support is checked
        // again once an instance appears.
        if (SdkMgr.getInst() == null) {
            return false;
        }
        if (useNativeClientLog == null) {
            useNativeClientLog = SdkClientLog.isClientLogSupported();
        }
        return useNativeClientLog;
    }

    @Override
    public void startUniTransaction() {
        if (useNativeLog()) {
            ClientLog.getInst().startUniTransaction(context);
        } else {
            // Each call replaces the previous id.
            uniTransactionId = generateTransId();
            UniSdkUtils.d(TAG, "startUniTransaction: " + uniTransactionId);
        }
    }

    @Override
    public JSONObject wrapClientLogInfo(String logInfo) {
        JSONObject item = null;
        // Blank or unparsable input gives a fresh empty object, so the caller always gets a filled
        // item; a parse failure is only printed.
        if (!TextUtils.isEmpty(logInfo)) {
            try {
                item = new JSONObject(logInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        item = item == null ? new JSONObject() : item;
        fillCommonFields(item);
        // 按配置去除本地IP
        try {
            // Any exception in this step, including one from the property lookup, is swallowed,
            // and the item is returned with its IP fields unchanged.
            if (SdkMgr.getInst().getPropInt("DISABLE_UPLOAD_LOCAL_IP", 0) == 1) {
                UniSdkUtils.traverseJSONObject2removeIP(item);
            }
        } catch (Exception e) {
        }
        return item;
    }

    private void fillCommonFields(JSONObject item) {
        try {
            // Only res_code keeps a value the caller supplied; every field below overwrites the
            // caller's key of the same name.
            if (!item.has("res_code")) {
                item.put("res_code", 200);
            }
            item.put("gameid", resolveSdk().getPropStr("JF_GAMEID"));
            item.put("uid", resolveSdk().getPropStr("UIN"));
            item.put("aid", resolveSdk().getPropStr("USERINFO_AID"));
            item.put("roleid", resolveSdk().getPropStr("USERINFO_UID"));
            item.put("hostid", resolveSdk().getPropStr("USERINFO_HOSTID"));
            item.put("transid", UniSdkUtils.getTransid(context));
            item.put("packagename", UniSdkUtils.getAppPackageName(context));
            // channel and app_channel may come from the ORIGIN_* overrides, while the account_*
            // fields always read the SDK directly, so the two pairs can differ.
            item.put("channel", resolveChannel());
            item.put("app_channel", resolveAppChannel());
            item.put("platform", "ad");
            item.put("account_channel", resolveSdk().getChannel());
            item.put("account_app_channel", resolveSdk().getAppChannel());
            item.put("account_platform", resolveSdk().getPlatform());
            item.put("version", resolveSdk().getSDKVersion(resolveSdk().getChannel()));
            item.put("uni_version", SdkClientLog.getUniSdkVersion());
            item.put("base_version", SdkMgr.getBaseVersion());
            item.put("UDID", resolveSdk().getUdid());
            item.put("unisdk_deviceid", UniSdkUtils.getUnisdkDeviceId(context));
            item.put("oaid", UniSdkUtils.getOAID(context));
            // The time uses the device's default time zone with no offset; logtime and timestamp
            // hold the same string.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String now = df.format(new Date());
            item.put("logtime", now);
            item.put("timestamp", now);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
