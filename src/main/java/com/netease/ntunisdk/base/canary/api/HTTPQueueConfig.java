/*
 * Keeps a forwarding flag taken from the common_net canary feature and initializes CommonNet when
 * that flag is on. checkIfInit and recheckAfterLogin both run loadCanaryConfig under one lock. The
 * feature's Boolean result becomes sEnableForward, and CommonNet is initialized once, until reset,
 * unless the load is forced. Initialization hands game properties to CommonNet, sends its client
 * log lines to SdkBase.saveClientLog, and adds the host of UNISDK_JF_GAS3_URL to the domain
 * whitelist in the feature's extra JSON. setForwardEnabled and reset let callers override or clear
 * this state.
 */
package com.netease.ntunisdk.base.canary.api;

import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.canary.CanaryConstants;
import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.evonet.Proxy;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPQueueConfig {

    private static final String TAG = "HTTPQueueConfig";

    /**
     * Declared volatile so isForwardEnabled sees writes made under INIT_LOCK or under the class
     * lock without synchronizing itself.
     */
    private static volatile boolean sEnableForward = false;
    /**
     * Set only after initCommonNet returns normally, so if it throws, this stays false and the
     * next load tries again.
     */
    private static final AtomicBoolean sCommonNetInited = new AtomicBoolean(false);
    private static final Object INIT_LOCK = new Object();

    public static boolean isForwardEnabled() {
        return sEnableForward;
    }

    /**
     * Unforced load: CommonNet is initialized only when forwarding is on and it has not been
     * initialized yet.
     */
    public static void checkIfInit() {
        loadCanaryConfig(false);
    }

    /**
     * Forced load: the feature is read again and, when forwarding is on, initCommonNet runs even
     * if it already ran, so CommonNet picks up the current SdkMgr properties.
     */
    public static void recheckAfterLogin() {
        loadCanaryConfig(true);
    }

    private static void loadCanaryConfig(boolean force) {
        synchronized (INIT_LOCK) {
            try {
                FeatureContext context = new FeatureContext();
                // Runs the common_net feature synchronously; the branches registered for it return
                // Boolean true or false.
                Object result = CanaryControl.getInstance().executeFeatureSync(
                        CanaryConstants.SDK_NAME,
                        CanaryConstants.FEATURE_KEY_COMMON_NET,
                        context);

                // Any result that is not a Boolean, including null, counts as disabled.
                boolean newValue = (result instanceof Boolean) ? (Boolean) result : false;

                if (sEnableForward != newValue) {
                    UniSdkUtils.d(TAG, "Config changed: " + sEnableForward + " -> " + newValue);
                    sEnableForward = newValue;
                }

                // initCommonNet reads context and properties from SdkMgr, so with no instance the
                // flag is still updated but initialization waits for a later call.
                if (sEnableForward && SdkMgr.getInst() != null) {
                    if (!sCommonNetInited.get() || force) {
                        initCommonNet();
                        sCommonNetInited.set(true);
                        UniSdkUtils.d(TAG, "CommonNet initialized" + (force ? " (reloaded)" : ""));
                    }
                }

            } catch (Exception e) {
                // Any failure, including one thrown from initCommonNet, is only logged, and
                // sCommonNetInited keeps its previous value.
                UniSdkUtils.e(TAG, "loadCanaryConfig error: " + e.getMessage());
            }
        }
    }

    private static void initCommonNet() {
        // The cast is unchecked, so SdkMgr.getInst() must be an SdkBase here; loadCanaryConfig
        // only checks that it is non-null.
        SdkBase base = (SdkBase) SdkMgr.getInst();
        // An EB property of 1 passes 1; any other value, or a missing one (default -1), passes 0.
        CommonNet.getInstance().newInit(
                base.getMyCtx(),
                base.getPropStr("JF_GAMEID"),
                base.getPropInt("EB", -1) == 1 ? 1 : 0,
                UniSdkUtils.isDebug);

        // The SdkBase instance is looked up on each log line rather than captured, so a line that
        // arrives while no SdkBase is set is dropped.
        CommonNet.getInstance().setClientLogProxy(new Proxy<Void, String>() {
            @Override
            public Void exec(String s) {
                if (SdkMgr.getInst() instanceof SdkBase) {
                    ((SdkBase) SdkMgr.getInst()).saveClientLog(null, s);
                }
                return null;
            }
        });

        String extra = CanaryControl.getInstance().getFeatureExtraSync(
                CanaryConstants.SDK_NAME,
                CanaryConstants.FEATURE_KEY_COMMON_NET);

        UniSdkUtils.d(TAG, "extra: " + extra);

        try {
            JSONObject extraConfig = new JSONObject();
            // An empty or null extra starts from an empty object. Malformed JSON throws, is caught
            // below, and setExtra is then skipped.
            if (!TextUtils.isEmpty(extra)) {
                extraConfig = new JSONObject(extra);
            }

            JSONArray domainWhitelist = extraConfig.optJSONArray("domain_whitelist");
            if (domainWhitelist == null) {
                domainWhitelist = new JSONArray();
            }
            // The whitelist is rebuilt from the feature's extra on every call, so repeated forced
            // loads don't pile up entries. Example: extra {"domain_whitelist":["x"]} with the
            // URL's host y gives {"domain_whitelist":["x","y"]}. A missing or malformed URL throws
            // MalformedURLException, which is caught below, so no extra is set.
            domainWhitelist.put(new URL(SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL")).getHost());

            extraConfig.put("domain_whitelist", domainWhitelist);
            String newExtra = extraConfig.toString();

            UniSdkUtils.d(TAG, "Processed extra: " + newExtra);
            CommonNet.getInstance().setExtra(newExtra);
        } catch (Throwable e) {
            UniSdkUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * Overrides the flag directly; the next loadCanaryConfig replaces it with the feature's value
     * again.
     */
    public static synchronized void setForwardEnabled(boolean enabled) {
        sEnableForward = enabled;
    }

    /**
     * Clears both flags so that even an unforced load initializes CommonNet again.
     */
    public static synchronized void reset() {
        sEnableForward = false;
        sCommonNetInited.set(false);
    }
}
