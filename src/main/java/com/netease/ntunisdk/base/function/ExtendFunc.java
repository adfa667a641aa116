/*
 * Dispatches extended function calls that the SDK handles itself, and keeps a registry from method
 * names to the SdkBase objects registered for them. register, getInst and has manage that table.
 * extendFuncForInner2 compares methodId with a fixed set of names and runs the matching action:
 * saving a client log, uploading a diagnostic report on the LOG HTTP queue, deep links, finishing
 * the real-name, AI-detect and protocol steps of login, language and loading-UI settings, moving
 * log endpoints to a region, and passing pharos requests to SDKPharos. The returned boolean says
 * whether the call was consumed; some branches act but still return false.
 */
package com.netease.ntunisdk.base.function;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SDKPharos;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.deeplink.DeepLinkHandler;
import com.netease.ntunisdk.base.model.JsonContext;
import com.netease.ntunisdk.base.utils.ApiRequestUtil;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.base.utils.LifeCycleChecker;
import com.netease.ntunisdk.base.utils.LoadingDialog;
import com.netease.ntunisdk.base.utils.NetConnectivity;
import com.netease.ntunisdk.base.utils.clientlog.ClientLogUtils;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendFunc {
    private static final String TAG = "ExtendFunc";

    /**
     * One HashSet per method name, so registering the same object twice for a name keeps a single
     * entry.
     */
    private static final ConcurrentHashMap<String, HashSet<SdkBase>> methodIdTable = new ConcurrentHashMap<>();

    /**
     * Empty names and null objects are ignored; a name's set is created on its first registration.
     */
    public static void register(String method, SdkBase object) {
        if (!TextUtils.isEmpty(method) && null != object) {
            HashSet<SdkBase> set = methodIdTable.get(method);
            if (null == set) {
                set = new HashSet<>();
                methodIdTable.put(method, set);
            }

            set.add(object);
        }
    }

    /**
     * Returns the stored set itself, not a copy, or null for an empty name or for a name that was
     * never registered.
     */
    public static HashSet<SdkBase> getInst(String method) {
        if (!TextUtils.isEmpty(method)) {
            return methodIdTable.get(method);
        }

        return null;
    }

    /**
     * Unlike getInst, method must be non-null here, because ConcurrentHashMap.containsKey throws
     * NullPointerException on a null key. An empty name gives false, since register never stores
     * one.
     */
    public static boolean has(String method) {
        return methodIdTable.containsKey(method);
    }

    /**
     * Same dispatch with no callback context, so changeLocationFromGame answers through
     * self.extendFuncCall.
     */
    public static boolean extendFuncForInner(SdkBase self, Context ctx, String methodId, JSONObject object) {
        return extendFuncForInner2(self, ctx, methodId, object, null);
    }

    /**
     * Only an empty methodId is rejected up front. Every branch that reads object needs it to be
     * non-null. Returns true when the call was fully handled here.
     */
    public static boolean extendFuncForInner2(SdkBase self, Context ctx, String methodId, JSONObject object, JsonContext cbCtx) {
        if (TextUtils.isEmpty(methodId)) {
            UniSdkUtils.w(TAG,"methodId invalid.");
            return false;
        }

        boolean halt = false;

        // The whole argument object, serialized, becomes the saved log line.
        if ("saveClientLog".equalsIgnoreCase(methodId)) {
            self.saveClientLog(null, object.toString());
            halt = true;
        } else if ("lazyDiagnose".equalsIgnoreCase(methodId)) {
            // detect_model arrives as a JSON string nested inside the argument, not as an object.
            // When it is absent, nothing is sent but halt is still set to true below.
            String jsonStr = object.optString("detect_model");
            if (TextUtils.isEmpty(jsonStr)) {
                UniSdkUtils.d("DetectHelper", "jsonStr is empty");
            } else {
                try {
                    JSONObject detectModel = new JSONObject(jsonStr);
                    // scene wins over collect_condition. Example:
                    // {"scene":"a","collect_condition":"b"} ends up with collect_condition "a" and
                    // no scene key.
                    String scene = detectModel.optString("scene");
                    if (TextUtils.isEmpty(scene)) {
                        scene = detectModel.optString("collect_condition");
                    }
                    if (TextUtils.isEmpty(scene)) {
                        UniSdkUtils.d("DetectHelper", "scene is empty");
                        // A model with neither key is dropped but still counts as handled.
                        return true;
                    }
                    if (detectModel.has("scene")) {
                        detectModel.remove("scene");
                    }
                    detectModel.put("collect_condition", scene);
                    detectModel.put("user_name", SdkMgr.getInst().getPropStr("USERINFO_NAME"));
                    detectModel.put("user_id", SdkMgr.getInst().getPropStr("UIN"));
                    // product prefers XM_GAMEID and falls back to JF_GAMEID when that is empty.
                    String product = SdkMgr.getInst().getPropStr("XM_GAMEID");
                    if (TextUtils.isEmpty(product)) {
                        product = SdkMgr.getInst().getPropStr("JF_GAMEID");
                    }
                    detectModel.put("product", product);
                    // Unix time in whole seconds as a string; for example 1700000000123 ms becomes
                    // "1700000000".
                    detectModel.put("push_time", System.currentTimeMillis() / 1000 + "");
                    detectModel.put("data_source", "unisdk");
                    detectModel.put("os", "Android");
                    detectModel.put("os_version", android.os.Build.VERSION.RELEASE);
                    detectModel.put("mobile_type", Build.BRAND + " " + Build.MODEL);
                    detectModel.put("network_type", NetConnectivity.getNetworkType(ctx));
                    detectModel.put("device_id", UniSdkUtils.getDeviceUDID(ctx));
                    detectModel.put("channel_name", SdkMgr.getInst().getChannel());
                    String[] mem = UniSdkUtils.getRamMemory(ctx);
                    // RAM fields are added only when getRamMemory returns exactly two values, read
                    // as total then available.
                    if (mem != null && mem.length == 2) {
                        detectModel.put("total_mem", mem[0]);
                        detectModel.put("avl_mem", mem[1]);
                    }
                    String url = SdkMgr.getInst().getPropStr("SDK_DETECT_URL");
                    // An EB of 1 both tags the report with region "2" and selects the overseas
                    // default URL. A non-empty SDK_DETECT_URL overrides the URL but not the region
                    // tag.
                    int region = SdkMgr.getInst().getPropInt("EB", -1);
                    if (region == 1) {
                        detectModel.put("region", "2");
                    }
                    if (TextUtils.isEmpty(url)) {
                        if (region == 1) {
                            url = "https://data-detect-overseas.example/client/mobile_upload";
                        } else {
                            url = "https://data-detect.example/client/mobile_upload";
                        }
                    }

                    if (TextUtils.isEmpty(url)) {
                        UniSdkUtils.i("DetectHelper", "null or empty url, detect service will not go on");
                        return true;
                    }

                    // The report goes out as a POST on the shared LOG queue with bSync set and
                    // transParam DETECT; checkResend on that queue runs before the item is added.
                    HTTPQueue.QueueItem qitem = HTTPQueue.NewQueueItem();
                    qitem.method = "POST";
                    qitem.url = url;
                    qitem.bSync = Boolean.TRUE;
                    qitem.setBody(detectModel.toString());
                    qitem.transParam = "DETECT";
                    HTTPQueue.getInstance("LOG").checkResend();
                    HTTPQueue.getInstance("LOG").addItem(qitem);
                } catch (JSONException e) {
                    // Malformed detect_model JSON is logged and still reported as handled.
                    e.printStackTrace();
                    UniSdkUtils.e("DetectHelper", "json parse error");
                    return true;
                }
            }
            halt = true;
        } else if ("toApp".equalsIgnoreCase(methodId)) {
            // The deep-link handler's own result decides whether the call counts as consumed.
            halt = DeepLinkHandler.handleToApp(ctx, object);
        } else if ("checkRealnameWithSnCallback".equalsIgnoreCase(methodId)) {
            // The check_enter entry in LifeCycleChecker is stopped before the result is read,
            // whatever the result holds.
            LifeCycleChecker.getInst().stop("check_enter");
            try {
                JSONObject result = object.optJSONObject("result");
                String hintString = "check client_enter error, no result returned";
                // -999 is both the starting value and the optInt default, so a result without a
                // code lands in the -999 case. A missing result keeps the first hint, and unlisted
                // codes such as 5 hit the default case and keep it too. Example: code -2 sets
                // NT_ERROR_CODE "22", then LOGIN_STAT 0 and jfCheckRealNameDone(10).
                int status_code = -999;
                boolean success = false;
                if (result != null) {
                    status_code = result.optInt("code", -999);
                    switch (status_code) {
                        case 0:
                            success = true;
                            break;
                        case -3:
                            hintString = "check client_enter state error, unknown state";
                            break;
                        case -2:
                            hintString = "check client_enter state error, aas limit";
                            if (SdkMgr.getInst() != null) {
                                SdkMgr.getInst().setPropStr("NT_ERROR_CODE", "22");
                            }
                            break;
                        case -1:
                            hintString = "check client_enter state error";
                            if (SdkMgr.getInst() != null) {
                                SdkMgr.getInst().setPropStr("NT_ERROR_CODE", "21");
                            }
                            break;
                        case -999:
                            hintString = "check client_enter error, no code return";
                            break;
                        default:
                            break;
                    }
                }

                // On success the result's loginDoneCode (default 0) is passed on; every failure
                // stores the hint, sets LOGIN_STAT to 0 and reports code 10.
                if (success) {
                    int loginDoneCode = 0;
                    if (result != null) {
                        loginDoneCode = result.optInt("loginDoneCode", 0);
                    }

                    self.jfCheckRealNameDone(loginDoneCode);
                } else {
                    self.setPropStr("UNISDK_LOGIN_ERR_MSG", hintString);
                    self.setPropInt("LOGIN_STAT", 0);
                    self.jfCheckRealNameDone(10);
                }

            } catch (Exception e) {
                // Exceptions are only printed; the call still counts as handled.
                e.printStackTrace();
            }

            halt = true;
        } else if ("fromAiDetect".equalsIgnoreCase(methodId)) {
            UniSdkUtils.i(TAG, String.valueOf(object));
            // Only the aiDetect4Login source is acted on here; any other src leaves halt false.
            // The varargs overload below handles the same name when an OrderInfo is passed.
            String src = object.optString("src");
            if ("aiDetect4Login".equalsIgnoreCase(src)) {
                LifeCycleChecker.getInst().stop("aidetect");
                self.saveClientLog(null, ClientLogUtils.objArgs2Json("step", "aidetect_done").toString());

                final int loginDoneCode = object.optInt("loginDoneCode", 0);
                // loginDoneCode defaults to 0 when absent.
                LoginDoneHelper.loginDoneAfterDetect(self, loginDoneCode);
                halt = true;
            }
        } else if ("showProtocolInLoginCallback".equalsIgnoreCase(methodId)) {
            UniSdkUtils.i(TAG, String.valueOf(object));
            LifeCycleChecker.getInst().stop("protocol");
            // Two source values are recognized: login resumes login through LoginDoneHelper, and
            // gameLoginSuccess goes to ProtocolDoneHandler. Each clears the property afterwards.
            String protocolSrc = self.getPropStr("PROTOCOL_IN_LOGIN_SRC", "");
            JSONObject result = object.optJSONObject("result");
            int code = 0;

            if (result != null) {
                code = result.optInt("code");
            }
            // Only code 1 means accepted; a missing result gives code 0 and is treated as
            // rejected.
            boolean protocolResult = (code == 1);

            self.saveClientLog(null, ClientLogUtils.objArgs2Json(
                    "step", "protocol_done",
                    "raw_info", ClientLogUtils.objArgs2Json("code", String.valueOf(code))
            ).toString());

            if (protocolResult) {
                if ("login".equalsIgnoreCase(protocolSrc)) {
                    // result is non-null here, because code 1 can only come from it.
                    final int loginDoneCode = result.optInt("loginDoneCode", 0);
                    LoginDoneHelper.loginDone(self, loginDoneCode);
                    self.setPropStr("PROTOCOL_IN_LOGIN_SRC", null);
                } else if ("gameLoginSuccess".equalsIgnoreCase(protocolSrc)) {
                    ProtocolDoneHandler.onProtocolDone();
                    self.setPropStr("PROTOCOL_IN_LOGIN_SRC", null);
                } else {
                    // An unrecognized source is only logged, and the property is left as it was.
                    UniSdkUtils.e(TAG, "no protocol src found");
                }
            } else {
                // Rejection sets NT_ERROR_CODE "20", clears the common properties and reports code
                // 20.
                UniSdkUtils.e(TAG, "user protocol reject");
                if (null != SdkMgr.getInst()) {
                    SdkMgr.getInst().setPropStr("NT_ERROR_CODE", "20");
                }

                self.resetCommonProp();
                self.jfCheckRealNameDone(20);
            }

            halt = true;
        } else if ("loginPluginCallback".equalsIgnoreCase(methodId)) {
            // The code is reported first. Codes 0, 13 and 130 keep the common properties; any
            // other code, for example 5, clears them before being passed to jfCheckRealNameDone.
            // halt stays false.
            final int loginDoneCode = object.optInt("loginDoneCode", 0);
            LoginResultReporter.reportLoginResult(loginDoneCode);

            if (0 != loginDoneCode && 13 != loginDoneCode && 130 != loginDoneCode) {
                self.resetCommonProp();
            }

            self.jfCheckRealNameDone(loginDoneCode);
        } else if ("setLanguage".equalsIgnoreCase(methodId)) {
            // An empty language leaves LANGUAGE_CODE unchanged; halt stays false for this name.
            String languageCode = object.optString("language");
            if (!TextUtils.isEmpty(languageCode)) {
                self.setPropStr("LANGUAGE_CODE", languageCode);
            }
        } else if ("setLoadingUIVisible".equals(methodId)) {
            // This name alone is matched case-sensitively. Any visible value other than "0",
            // including a missing one, means visible; visible "0" stores HIDE_LOADING_UI "1".
            String visibleStr = object.optString("visible");
            boolean visible = !"0".equals(visibleStr);
            SdkMgr.getInst().setPropStr("HIDE_LOADING_UI", visible ? "0" : "1");  // 取反
            if (ctx != null) {
                // ctx must be an Activity whenever it is non-null, or the cast throws.
                LoadingDialog.getInstance((Activity) ctx).notifyVisibilityChanged(visible);
            }
        } else if ("changeLocationFromGame".equalsIgnoreCase(methodId)) {
            try {
                // Without the ENABLE_CHANGE_LOCATION feature nothing changes and errorCode 1 is
                // returned.
                if (SdkMgr.getInst().hasFeature("ENABLE_CHANGE_LOCATION")) {
                    // gen timestampDiff
                    ApiRequestUtil.generateTimestampDiff();

                    // playerRegion is required. The country and province codes are stored only
                    // when they are non-empty, and only when a region is given.
                    String region = object.optString("playerRegion");
                    String countryCode = object.optString("playerCountryCode");
                    String provinceCode = object.optString("playerProvinceCode");
                    if (!TextUtils.isEmpty(region)) {
                        SdkMgr.getInst().setPropStr("PLAYER_REGION", region);

                        if (!TextUtils.isEmpty(countryCode)) {
                            SdkMgr.getInst().setPropStr("PLAYER_COUNTRYCODE", countryCode);
                        }
                        if (!TextUtils.isEmpty(provinceCode)) {
                            SdkMgr.getInst().setPropStr("PLAYER_PROVINCECODE", provinceCode);
                        }
                        // All six log endpoints are rebuilt from the region and JF_GAMEID. The
                        // normal and oversea variants get the same value, ending in clientlog,
                        // open_log or ff_log.
                        String logUrl = "https://mgb-os-" + region + ".matrix.example/";
                        String gameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
                        SdkMgr.getInst().setPropStr("JF_CLIENT_LOG_URL", logUrl + gameId + "/sdk/clientlog");
                        SdkMgr.getInst().setPropStr("JF_OVERSEA_CLIENT_LOG_URL", logUrl + gameId + "/sdk/clientlog");

                        SdkMgr.getInst().setPropStr("JF_OPEN_LOG_URL", logUrl + gameId + "/sdk/open_log");
                        SdkMgr.getInst().setPropStr("JF_OVERSEA_OPEN_LOG_URL", logUrl + gameId + "/sdk/open_log");

                        SdkMgr.getInst().setPropStr("JF_PAY_LOG_URL", logUrl + gameId + "/sdk/ff_log");
                        SdkMgr.getInst().setPropStr("JF_OVERSEA_PAY_LOG_URL", logUrl + gameId + "/sdk/ff_log");

                        SdkBase.hasChangeLocation = true;
                        // This runs after JF_CLIENT_LOG_URL is updated, so the queue receives the
                        // new value.
                        HTTPQueue.getInstance("LOG").checkResendDelay(SdkMgr.getInst().getPropStr("JF_CLIENT_LOG_URL"), "clientlog");
                        // The result is written into the caller's argument object, which then
                        // becomes the callback payload.
                        object.put("errorCode", 0);
                        object.put("errorMsg", "success");
                    } else {
                        object.put("errorCode", 1);
                        object.put("errorMsg", "playerRegion is empty");
                    }
                } else {
                    object.put("errorCode", 1);
                    object.put("errorMsg", "ENABLE_CHANGE_LOCATION is not set");
                }

                // With a callback context the answer goes through cbCtx.doCb, otherwise through
                // self.extendFuncCall. Either way, and also on an exception, the call counts as
                // handled.
                if (null != cbCtx) {
                    cbCtx.json = object;
                    cbCtx.doCb();
                    return true;
                } else {
                    self.extendFuncCall(object.toString());
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } else if (methodId.startsWith("pharos")) {
            // The network probe's requests (probe, QoS, harbor, netlag); the answers reach the
            // game through the PharosListener that SDKPharos holds.
            SDKPharos.getInstance().pharosFunc(object);
            halt = true;
        }

        return halt;
    }

    /**
     * Varargs overload for calls that carry extra objects. A call with exactly four arguments
     * binds to the fixed-arity overload above, because Java prefers it over varargs. Only
     * fromAiDetect is handled here, and it returns true for that name even when no OrderInfo is
     * passed.
     */
    public static boolean extendFuncForInner(SdkBase self, Context ctx, String methodId, JSONObject object, Object... params) {
        boolean halt = false;

        if ("fromAiDetect".equalsIgnoreCase(methodId)) {
            // Order setting runs only when params[0] is an OrderInfo; autoRegProduct defaults to
            // false when absent.
            if (null != params && 1 <= params.length && params[0] instanceof OrderInfo) {
                boolean autoRegProduct = object.optBoolean("autoRegProduct");
                OrderInfo orderInfo = (OrderInfo) params[0];
                self.continueOrderSetting(orderInfo, autoRegProduct);
            }
            halt = true;
        }

        return halt;
    }
}
