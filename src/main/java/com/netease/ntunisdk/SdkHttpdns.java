/*
 * Plugs an HTTP DNS channel into the UniSDK framework as a secondary, payment-free channel. The
 * constructor sets those modes and registers a canary feature. init configures CommonNet from
 * props, then reports code 0 to the listener. Game calls arrive as JSON in extendFunc and are
 * dispatched by methodId to HttpDNSProxy or CommonNet. Results travel back through extendFuncCall,
 * which tags them and hands them to the SdkMgr instance. The FALLBACK_LIST_URL prop and CommonNet
 * share the fallback URL, so a value set through extendFunc is also seen by a later init.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;
import com.netease.ntunisdk.httpdns.HttpDnsCallBack;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SdkHttpdns extends SdkBase{
    private static final String TAG = "SdkHttpdns";
    private static final String VER = "1.4.7";
    private static final String CHANNEL = "httpdns";

    /** 兜底地址配置的 prop key, 通过 {@link com.netease.ntunisdk.base.SdkMgr#setPropStr} 写入. */
    private static final String PROP_FALLBACK_LIST_URL = "FALLBACK_LIST_URL";

    private Context mContext = null;
    /**
     * Routes asynchronous SmartRoutingGetIP results back to the game, tagged with that methodId so
     * the caller can match the reply.
     */
    private HttpDnsCallBack mHttpDnsCallBack = new HttpDnsCallBack() {
        @Override
        public void onResult(int code, JSONObject result) {
            UniSdkUtils.d(TAG, "SdkHttpdns [HttpDnsCallBack] [onResult] start");
            extendFuncCall(code, "SmartRoutingGetIP", result);
        }
    };

    public SdkHttpdns(Context ctx) {
        super(ctx);
        UniSdkUtils.d(TAG, "SdkHttpdns [SdkHttpdns]");
        mContext = ctx;
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        registerCanarySDKs();
    }

    /**
     * Adds methodId when it is non-empty, and code unless it is the -1000 sentinel, then forwards
     * the JSON text to the SdkMgr instance's extendFuncCall. For example, code 0 with methodId
     * SmartRoutingGetIP adds "methodId":"SmartRoutingGetIP" and "code":0 to the result. The same
     * object is mutated and returned. A null result ends in the catch block, which only logs, so
     * nothing is forwarded and null is returned.
     */
    public JSONObject extendFuncCall(int code, String methodId, JSONObject result) {
        UniSdkUtils.d(TAG, "SdkHttpdns [HttpDnsCallBack] [onResult] code="+code);
        if (result != null) {
            UniSdkUtils.d(TAG, "SdkHttpdns [HttpDnsCallBack] [onResult] result="+result.toString());
        }
        try {
            if (!TextUtils.isEmpty(methodId)) {
                result.put("methodId", methodId);
            }
            // The cached-query branches pass -1000 so their payload goes out without a code field.
            if(code != -1000){
                result.put("code", code);
            }
            ((SdkBase) SdkMgr.getInst()).extendFuncCall(result.toString());
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "SDKPharos [HttpDnsCallBack] [onResult] Exception = " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    private void registerCanarySDKs() {
        // Any Throwable from the canary module is caught and logged, so construction continues;
        // both feature callbacks simply return null.
        try {
            List<Feature> features = new ArrayList<>();
            features.add(new Feature("fallback",
                    (FeatureContext context) -> null,
                    (FeatureContext context) -> null,
                    "fallback 兜底加载"));
            // register
            SDKInfo info = new SDKInfo(this.getChannel(), this.getUniSDKVersion(), features);
            CanaryControl.getInstance().registerSDK(info);
            Log.i(TAG, "canary SDKs registered successfully");
        } catch (Throwable e) {
            UniSdkUtils.d(TAG, e.getMessage());
        }
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "SdkHttpdns [init]");

        // 初始化 CommonNet
        try {
            // Without JF_GAMEID, CommonNet.newInit is skipped, but the fallback URL below is still
            // applied.
            String jfGameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
            if (TextUtils.isEmpty(jfGameId)) {
                UniSdkUtils.w(TAG, "jfGameId empty, skip CommonNet newInit");
            } else {
                // EB defaults to 0 and is normalised together with the game id into the business
                // area.
                int businessArea = CommonNet.normalizePublishArea(SdkMgr.getInst().getPropInt("EB", 0), jfGameId);
                // DEBUG_MODE 或 DEBUG_LOG 为 1 时开启调试.
                boolean debug = SdkMgr.getInst().getPropInt("DEBUG_MODE", 0) == 1
                        || SdkMgr.getInst().getPropInt("DEBUG_LOG", 0) == 1;
                // Passes the application context rather than the context given to the constructor.
                CommonNet.getInstance().newInit(
                        mContext.getApplicationContext(),
                        jfGameId,
                        businessArea,
                        debug);
            }

            // 可在 sdkParams 里通过 setPropStr("FALLBACK_LIST_URL", ...) 自定义兜底地址. 空则跳过.
            String fallbackUrl = SdkMgr.getInst().getPropStr(PROP_FALLBACK_LIST_URL, "");
            if (!TextUtils.isEmpty(fallbackUrl)) {
                CommonNet.getInstance().setFallbackUrl(fallbackUrl);
                UniSdkUtils.d(TAG, "SdkHttpdns [init] fallback url from prop: " + fallbackUrl);
            }
        } catch (Throwable e) {
            // 吞掉异常, 不阻塞主流程
            UniSdkUtils.w(TAG, "SdkHttpdns init CommonNet failed: " + e.getMessage());
        }

        // Reached even when CommonNet setup threw, so init reports 0 to the listener either way.
        listener.finishInit(0);
    }

    @Override
    public void login() {
        // empty on purpose
    }

    @Override
    public void logout() {
        // empty on purpose
    }

    @Override
    public void openManager() {
        // empty on purpose
    }

    @Override
    public void upLoadUserInfo() {
        // empty on purpose
    }

    @Override
    public String getLoginSession() {
        // Props are read only after hasLogin; otherwise this returns the marker "not_login", while
        // getLoginUid returns an empty string.
        if(this.hasLogin())
            return getPropStr("SESSION");
        else
            return "not_login";
    }

    @Override
    public String getLoginUid() {
        if(!this.hasLogin())
            return "";
        else{
            return getPropStr("UIN");
        }
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
        // empty on purpose
    }

    /* 协议版本. */
    @Override
    public String getSDKVersion() {
        return VER;
    }

    /**
     * Returns the same VER constant as getSDKVersion.
     */
    @Override
    public String getUniSDKVersion() {
        return VER;
    }

    /* 渠道名. */
    @Override
    public String getChannel() {
        return CHANNEL;
    }


    @Override
    public void extendFunc(String jsonStr) {
        UniSdkUtils.d(TAG, "SdkHttpdns [extendFunc] start");
        try {
            // A malformed jsonStr throws here; the catch logs it and super.extendFunc still runs.
            JSONObject httpdnsParamsJson = new JSONObject(jsonStr);
            UniSdkUtils.d(TAG, "SdkHttpdns [extendFunc] httpdnsParamsJson="+httpdnsParamsJson.toString());
            if ("SmartRoutingGetIP".equalsIgnoreCase(httpdnsParamsJson.optString("methodId"))) {
                // HttpDNSProxy.init is called with the stored context on every request, before
                // each proxy use.
                HttpDNSProxy.getInstance().init(mContext);
                HttpDNSProxy.getInstance().httpdns(httpdnsParamsJson, mHttpDnsCallBack);
            } else if ("queryCachedDNSResultForDomain".equalsIgnoreCase(httpdnsParamsJson.optString("methodId"))) {
                HttpDNSProxy.getInstance().init(mContext);
                String domain = httpdnsParamsJson.optString("domain");
                String project = httpdnsParamsJson.optString("project", "");
                String token = httpdnsParamsJson.optString("token", "");
                String source = httpdnsParamsJson.optString("source", "");
                // project, token and source must be all empty or all non-empty. For example,
                // setting only project falls through to the warning, and no reply is sent.
                if (TextUtils.isEmpty(project) && TextUtils.isEmpty(token) && TextUtils.isEmpty(source)) {
                    extendFuncCall(-1000, null, HttpDNSProxy.getInstance().queryCachedDNSResultForDomain(domain));
                }else if (!TextUtils.isEmpty(project) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(source)) {
                    extendFuncCall(-1000, null, HttpDNSProxy.getInstance().queryCachedDNSResultForDomain(domain,source, project, token));
                }else {
                    UniSdkUtils.w(TAG, "SdkHttpdns [extendFunc] param error. project, token, source should all be empty (or even not passed), or none of them should be empty");
                }
            } else if ("setFallbackUrl".equalsIgnoreCase(httpdnsParamsJson.optString("methodId"))) {
                // 把兜底地址注入 CommonNet, 并写回 prop.
                String fallbackUrl = httpdnsParamsJson.optString("fallbackUrl");
                if (TextUtils.isEmpty(fallbackUrl)) {
                    UniSdkUtils.w(TAG, "SdkHttpdns [extendFunc] setFallbackUrl: url empty, ignored");
                } else {
                    CommonNet.getInstance().setFallbackUrl(fallbackUrl);
                    // Writing the prop back lets a later init pick up the same URL from
                    // FALLBACK_LIST_URL.
                    SdkMgr.getInst().setPropStr(PROP_FALLBACK_LIST_URL, fallbackUrl);
                    UniSdkUtils.d(TAG, "SdkHttpdns [extendFunc] setFallbackUrl: " + fallbackUrl);
                }
            } else {
                UniSdkUtils.w(TAG, "SdkHttpdns [extendFunc] methodId error");
            }

        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.w(TAG, "SdkHttpdns [extendFunc] Exception="+e.toString());
        }

        // Runs for every methodId, including unrecognised ones and after an exception, so the base
        // class also sees each call.
        super.extendFunc(jsonStr);
    }


    private boolean checkCtx() {
        // True only when myCtx is a non-null Activity.
        if(myCtx == null || !(myCtx instanceof Activity))
            return false;
        else
            return true;
    }

}
