// Stand-in for the AppsFlyer SDK (attribution and in-app events): keeps its state on the device, logs every call under the tag "AppsFlyer" and contacts nothing.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final String PREFS = "appsflyer-data";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean waitForCustomerUserId;
    private boolean startPending;
    private boolean stopped;
    private String[] preinstallAttribution;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    private static void note(String line) {
        Log.i(TAG, line);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Made once per install, "<first use millis>-<random>", and kept in the SDK's preferences. */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences sp = prefs(context);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            sp.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        note("init devKey=" + key);
        devKey = key;
        conversionListener = listener;
        return this;
    }

    /**
     * Sends the launch: counts it, and answers the conversion listener with the install's
     * attribution, organic unless a pre-install attribution was set. Waits while a customer user
     * id is awaited and not set.
     */
    public synchronized void start(Context context) {
        if (TextUtils.isEmpty(devKey)) {
            note("start refused: dev key is missing");
            return;
        }
        if (stopped) {
            note("start refused: tracking is stopped");
            return;
        }
        if (waitForCustomerUserId && AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID) == null) {
            note("start waits for the customer user id");
            startPending = true;
            return;
        }
        startPending = false;
        SharedPreferences sp = prefs(context);
        int launches = sp.getInt("launches", 0) + 1;
        sp.edit().putInt("launches", launches).apply();
        note("start launch=" + launches + " uid=" + getAppsFlyerUID(context)
                + " customerUserId=" + AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        final Map<String, Object> data = new HashMap<>();
        data.put("is_first_launch", launches == 1);
        if (preinstallAttribution == null) {
            data.put("af_status", "Organic");
        } else {
            data.put("af_status", "Non-organic");
            data.put("media_source", preinstallAttribution[0]);
            data.put("campaign", preinstallAttribution[1]);
            data.put("af_siteid", preinstallAttribution[2]);
        }
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onConversionDataSuccess(data));
        }
    }

    public synchronized void stop(boolean shouldStop, Context context) {
        note("stop " + shouldStop);
        stopped = shouldStop;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (stopped) {
            note("logEvent dropped, tracking is stopped: " + eventName);
            return;
        }
        note("logEvent " + eventName + " " + (eventValues == null ? "{}" : eventValues.toString()));
    }

    public synchronized void setCustomerUserId(String id) {
        note("setCustomerUserId " + id);
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, id);
    }

    /** Sets the customer user id and sends a launch that waited for it. */
    public synchronized void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        if (startPending) {
            start(context);
        }
    }

    public synchronized void waitForCustomerUserId(boolean wait) {
        note("waitForCustomerUserId " + wait);
        waitForCustomerUserId = wait;
    }

    public synchronized void setPreinstallAttribution(String mediaSource, String campaign, String siteId) {
        note("setPreinstallAttribution " + mediaSource + "|" + campaign + "|" + siteId);
        preinstallAttribution = new String[] {mediaSource, campaign, siteId};
    }

    /**
     * These setters only log their value here, while AppsFlyer applies them: it enables debug
     * logging, changes which identifiers it collects, sets the currency, anonymizes the user, and
     * records consent and partner sharing. Nothing set through them changes later calls in this
     * class.
     */
    public void setDebugLog(boolean enabled) {
        note("setDebugLog " + enabled);
    }

    public void setCollectIMEI(boolean collect) {
        note("setCollectIMEI " + collect);
    }

    public void setCollectAndroidID(boolean collect) {
        note("setCollectAndroidID " + collect);
    }

    public void setCollectOaid(boolean collect) {
        note("setCollectOaid " + collect);
    }

    public void setOaidData(String oaid) {
        note("setOaidData " + oaid);
    }

    public void setDisableAdvertisingIdentifiers(boolean disable) {
        note("setDisableAdvertisingIdentifiers " + disable);
    }

    public void setCurrencyCode(String currencyCode) {
        note("setCurrencyCode " + currencyCode);
    }

    public void enableTCFDataCollection(boolean enable) {
        note("enableTCFDataCollection " + enable);
    }

    public void anonymizeUser(boolean anonymize) {
        note("anonymizeUser " + anonymize);
    }

    public void setConsentData(AppsFlyerConsent consent) {
        note("setConsentData " + consent);
    }

    public void setPartnerData(String partnerId, Map<String, Object> data) {
        note("setPartnerData " + partnerId + " " + data);
    }

    public void setSharingFilterForPartners(String... partners) {
        note("setSharingFilterForPartners " + Arrays.toString(partners));
    }

    /** Kept in AppsFlyerProperties under "oneLinkSlug", where the link generator reads it. */
    public void setAppInviteOneLink(String templateId) {
        note("setAppInviteOneLink " + templateId);
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.ONELINK_ID, templateId);
    }

    public synchronized void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    /**
     * Checks the Google Play purchase the way the validation service does: the signature must be
     * the SHA1withRSA signature of purchaseData under the app's base64 public key. A valid one is
     * logged as an af_purchase event; the registered listener hears the outcome.
     */
    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        String error = null;
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(purchaseData)) {
            error = "publicKey, signature and purchaseData are required";
        } else {
            try {
                // The check runs on the device with the key passed in, whereas AppsFlyer sends the
                // purchase to its servers for validation. A key or signature that is not valid
                // base64, or not a valid RSA key, ends in the catch below as a failure.
                PublicKey key = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(key);
                verifier.update(purchaseData.getBytes("UTF-8"));
                if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                    error = "signature does not match the purchase data";
                }
            } catch (Exception e) {
                error = "validation failed: " + e;
            }
        }
        if (error == null) {
            Map<String, Object> values = new HashMap<>();
            if (additionalParameters != null) {
                values.putAll(additionalParameters);
            }
            values.put("af_revenue", price);
            values.put("af_currency", currency);
            logEvent(context, "af_purchase", values);
        } else {
            note("validateAndLogInAppPurchase failed: " + error);
        }
        final AppsFlyerInAppPurchaseValidatorListener listener;
        synchronized (this) {
            listener = validatorListener;
        }
        if (listener != null) {
            final String failure = error;
            mainHandler.post(() -> {
                if (failure == null) {
                    listener.onValidateInApp();
                } else {
                    listener.onValidateInAppFailure(failure);
                }
            });
        }
    }
}
