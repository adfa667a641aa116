/*
 * Loads SDK settings from JSON text files in the app's assets into the shared propDict table,
 * which the flag getters and getPropStr then read back. readNtunisdkConfig fills the three privacy
 * flags, and readConfig fills the key and AppsFlyer entries through doConfigVal. Both must run
 * before the matching getters, which otherwise see null or false. The class also probes the
 * runtime: whether a consent class is present, and whether ProtocolLauncher's manifest metadata
 * marks the Korea protocol. getUnisdkDeviceId forwards a device-id request to the appsflyer module
 * through ModulesManager.
 */
package com.netease.advertSdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.netease.ntunisdk.base.utils.StrUtil;
import com.netease.ntunisdk.external.protocol.ProtocolLauncher;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils {

    private static final String TAG = "Utils";

    private static final String HTTP_UTF8 = "UTF-8";
    private static final int PROTOCOL_AREA_KOREA = 4;
    private static final int PROTOCOL_LAUNCHER_KOREA_VERSION = 470;

    /**
     * Static table shared by every caller in the process; a Hashtable cannot hold null values, so
     * setPropStr removes the key instead of storing null.
     */
    private static Hashtable<String, String> propDict = new Hashtable<String, String>();

    /**
     * 读取assets中的ntunisdk_config（不存在时读取ntunisdk.cfg），
     * 将NO_ANDROIDID、DISABLE_ACCESS_DATA、GAME_DMA字段保存为isGaidMust、disableAccessData、gameDma
     * @param context
     */
    public static void readNtunisdkConfig(Context context) {
        InputStream inputStream = null;
        String ntunisdkConfigName = "ntunisdk_config";
        // A failed open only logs here, leaving inputStream null so the next block retries with
        // ntunisdk.cfg.
        try {
            inputStream = context.getAssets().open(ntunisdkConfigName, AssetManager.ACCESS_BUFFER);
        } catch (Exception e) {
            Log.d(TAG, "fail to read " + ntunisdkConfigName + ", try ntunisdk.cfg");
        }
        try {
            if (inputStream == null) {
                ntunisdkConfigName = "ntunisdk.cfg";
                inputStream = context.getAssets().open(ntunisdkConfigName, AssetManager.ACCESS_BUFFER);
            }
            if (inputStream == null) {
                Log.d(TAG, "ntunisdk_config/ntunisdk.cfg null");
                return;
            }
            // available() is taken as the whole file size and filled with a single read; an empty
            // asset stores no flags.
            int index = inputStream.available();
            if (0 == index) {
                Log.d(TAG, "0 == index");
                return;
            }
            byte[] buffer = new byte[index];
            inputStream.read(buffer);
            String string = new String(buffer, HTTP_UTF8);
            Log.d(TAG, string);
            JSONTokener jsonTokener = new JSONTokener(string);
            try {
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                // optInt yields 0 for a missing or non-numeric key, so only an explicit 1 stores
                // "1" and every other case stores "0".
                int isGaidMust = jsonObject.optInt("NO_ANDROIDID");
                int disableAccessData = jsonObject.optInt("DISABLE_ACCESS_DATA");
                int gameDma = jsonObject.optInt("GAME_DMA");
                setPropStr("isGaidMust", isGaidMust == 1 ? "1" : "0");
                setPropStr("disableAccessData", disableAccessData == 1 ? "1" : "0");
                setPropStr("gameDma", gameDma == 1 ? "1" : "0");
            } catch (JSONException e) {
                Log.i(TAG, "ntunisdk_config/ntunisdk.cfg config parse to json error");
                return;
            }
        } catch (IOException e) {
            Log.i(TAG, "ntunisdk_config/ntunisdk.cfg config not found");
            return;
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public static boolean isGaidMust() {
        return "1".equals(getPropStr("isGaidMust"));
    }

    public static boolean isGameDMA() {
        return "1".equals(getPropStr("gameDma"));
    }

    public static boolean disableAccessData() {
        return "1".equals(getPropStr("disableAccessData"));
    }

    public static boolean hasCmp() {
        try {
            Class.forName("com.netease.ntunisdk.SdkConsentManager");
            return true;
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "no cmp");
        }
        return false;
    }

    /**
     * Returns true only when ProtocolLauncher's activity metadata has protocolPublishArea equal to
     * PROTOCOL_AREA_KOREA and protocolVersion at least PROTOCOL_LAUNCHER_KOREA_VERSION; for
     * example, version 470 passes and 469 fails. Bundle.getInt gives 0 for an absent key, which
     * fails the area test.
     */
    public static boolean isKoreaProtocolLauncher(Context ctx) {
        try {
            ComponentName thisActivity = new ComponentName(ctx, ProtocolLauncher.class);
            ActivityInfo ai = ctx.getPackageManager().getActivityInfo(thisActivity, PackageManager.GET_META_DATA);
            int protocolPublishArea = ai.metaData.getInt("protocolPublishArea");
            int protocolVersion = ai.metaData.getInt("protocolVersion");

            if (PROTOCOL_AREA_KOREA == protocolPublishArea && protocolVersion >= PROTOCOL_LAUNCHER_KOREA_VERSION) {
                return true;
            }
        } catch (Throwable e) {
            Log.d(TAG, "no KoreaProtocolLauncher");
        }
        return false;
    }

    /**
     * 读取assets中的配置文件（可为Base64编码），保存UNISDK_SERVER_KEY、APPSFLYER_DEV_KEY等配置项
     * @param mContext
     * @param fileName
     */
    public static void readConfig(Context mContext, String fileName) {
        Log.d(TAG, "readConfig");
        Log.d(TAG, "fileName=" + fileName);
        String string;
        try {
            InputStream inputStream = mContext.getAssets().open(fileName, AssetManager.ACCESS_BUFFER);
            int index = inputStream.available();
            if (0 == index) {
                Log.w(TAG, fileName + " is empty");
                return;
            }
            byte[] buffer = new byte[index];
            inputStream.read(buffer);
            string = new String(buffer, HTTP_UTF8);
        } catch (IOException e) {
            Log.d(TAG, fileName + " read exception");
            return;
        }
        if (!TextUtils.isEmpty(string)) {
            String curString = string;
            try {
                // Text that StrUtil.isBase64 accepts is decoded first; if decoding throws, the raw
                // text is parsed as is.
                if (StrUtil.isBase64(string)) {
                    curString = new String(Base64.decode(string, Base64.DEFAULT), HTTP_UTF8);
                }
            } catch (Exception e) {
                curString = string;
                e.printStackTrace();
            }
            string = curString;
            // Full-width colons and curly quotes are not valid JSON punctuation, so this logs an
            // error but still attempts the parse.
            if (string.contains("：") || string.contains("“") || string.contains("”")) {
                Log.e(TAG, fileName + "包含中文特殊字符");
            }
            JSONTokener jsonTokener = new JSONTokener(string);
            try {
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                // The server key is stored without StrUtil.validate and handed to StrUtil.setKey
                // before the remaining entries are read through validation. If the key is absent,
                // setKey receives whatever the table already holds, possibly null.
                doConfigVal(jsonObject, "UNISDK_SERVER_KEY", false);
                StrUtil.setKey(getPropStr("UNISDK_SERVER_KEY"));
                doConfigVal(jsonObject, "APPSFLYER_DEV_KEY");
                doConfigVal(jsonObject, "APPSFLYER_CURRENCY_CODE");  //货币币种code
                doConfigVal(jsonObject, "INIT_NOT_CUID");
                doConfigVal(jsonObject, "TEMPLATE_ID");
                doConfigVal(jsonObject, "PRE_INSTALL_ATTRIBUTION");
                doConfigVal(jsonObject, "DEBUG_MODE");
            } catch (JSONException e) {
                Log.d(TAG, fileName + " config parse to json error");
                return;
            }
        } else {
            Log.d(TAG, fileName + " is empty");
        }
    }

    protected static void doConfigVal(JSONObject jsonObject, String name) {
        doConfigVal(jsonObject, name, true);
    }

    /**
     * A key missing from the JSON leaves the existing table entry untouched. getString converts
     * numbers and booleans to their string form.
     */
    protected static void doConfigVal(JSONObject jsonObject, String name, boolean validate) {
        if (!jsonObject.has(name)) {
            return;
        }
        String val = null;
        try {
            val = jsonObject.getString(name);
        } catch (JSONException e) {
        }
        if (val != null) {
            if (validate) {
                val = StrUtil.validate(val);
            }
            setPropStr(name, val);
        }
    }

    public static String getPropStr(String name) {
        if (propDict.containsKey(name)) {
            return propDict.get(name);
        }
        return null;
    }

    public static void setPropStr(String name, String val) {
        if (val == null) {
            propDict.remove(name);
        } else {
            propDict.put(name, val);
        }
    }

    /**
     * Sends {"methodId":"getUDID","isNoAndroidId":...} to the appsflyer module's deviceInfo
     * function and returns its reply, or "" when no ModulesManager instance exists.
     */
    public static String getUnisdkDeviceId(boolean isNoAndroidId){
        JSONObject jo = new JSONObject();
        try {
            jo.put("methodId", "getUDID");
            jo.put("isNoAndroidId", isNoAndroidId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 返回前判断一下
        if (ModulesManager.getInst() != null) {
            return ModulesManager.getInst().extendFunc("appsflyer", "deviceInfo", jo.toString());
        }
        return "";
    }



}
