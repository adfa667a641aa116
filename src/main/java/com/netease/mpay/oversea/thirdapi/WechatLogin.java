/*
 * Implements WeChat login. login sends an OAuth request with the snsapi_userinfo scope through the
 * WeChat open SDK, using the shared WechatAuthClient. That client relays every onSuccess or
 * onFailed it receives to the callback registered by the latest request. The waitingForResult flag
 * lets each login report at most one outcome: the authorization code, a failure code, or a -2
 * timeout five seconds after the activity regains focus. StateGenerator signs a time bucket with a
 * random key held for the process to build the request's state.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.netease.mpay.oversea.BackgroundExecutor;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.NameValue;
import com.netease.mpay.oversea.NameValuePair;
import com.netease.mpay.oversea.DigestUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 微信登陆
 */
public class WechatLogin extends BaseThirdPartyLogin {

    /**
     * True between a sent request and its first outcome; both callbacks and the focus timeout
     * check and clear it, so only the first of them reports.
     */
    boolean waitingForResult = false;

    /**
     * Kept so the timeout can post back to the UI thread; setActivity can replace it.
     */
    private Activity activity;

    private synchronized boolean startWechatAuth(final Activity activity) {
        // The callback is stored in the singleton client and replaces any earlier request's
        // callback.
        boolean authStarted = WechatAuthClient.getInstance().sendAuthRequest(activity, LoginAvailability.getWechatKey(activity), new WechatAuthCallback() {
            @Override
            public synchronized void onSuccess(String code) {
                if (!waitingForResult) {
                    return;
                }
                waitingForResult = false;
                resultCallback.onSuccess(null, code, new HashSet<String>());
            }

            @Override
            public synchronized void onFailed(int code) {
                if (!waitingForResult) {
                    return;
                }
                waitingForResult = false;
                resultCallback.onFailed(code, null);
            }
        });

        // When sendReq returns false, the failure is reported at once as -2 and waitingForResult
        // ends up false.
        if (!authStarted) {
            resultCallback.onFailed(-2, null);
            return false;
        }
        return true;
    }


    @Override
    public boolean isInstalled(Activity activity) {
        return LoginAvailability.isWechatInstalled(activity);
    }

    @Override
    public LoginPlatform getAuthType() {
        return LoginPlatform.WECHAT;
    }

    @Override
    public void login(Activity activity, boolean inactiveIfNeeded) {
        this.activity = activity;
        // True only when the request was handed to WeChat.
        waitingForResult = startWechatAuth(activity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger2.log("wechat:onWindowFocusChanged:" + hasFocus);
        // Focus returning while still waiting starts a 5000 ms wait on a background thread; if no
        // result has arrived by then, the login fails with -2 on the UI thread.
        if (hasFocus && waitingForResult) {
            BackgroundExecutor.execute(new Runnable() {
                public void run() {
                    SystemClock.sleep(5000);
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A result delivered during the sleep has already cleared the flag, so
                            // nothing is reported twice.
                            if (!waitingForResult) {
                                return;
                            }
                            waitingForResult = false;
                            resultCallback.onFailed(-2, null);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public ArrayList<NameValue> buildLoginItems(Activity activity, String id, String code) {
        ArrayList<NameValue> params = new ArrayList<NameValue>();

        if (code != null) {
            params.add(new NameValuePair("code", code));
        }

        // account_type is always sent, even when code is null.
        params.add(new NameValuePair("account_type", "" + LoginPlatform.WECHAT.getCode()));
        return params;
    }

    /**
     * wechat auth client
     */
    public static class WechatAuthClient implements WechatAuthCallback {


        /**
         * Returns the one instance held by SingletonHolder, so every login shares one client and
         * its latest callback.
         */
        public static WechatAuthClient getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * App ID of the most recent request, exposed through getAppId.
         */
        private String appId;

        public String getAppId() {
            return appId;
        }

        private WechatAuthClient() {
        }

        private WechatAuthCallback callback;

        public boolean sendAuthRequest(final Activity activity, String wxAppId, WechatAuthCallback callback) {
            Logger2.log("wechat:login");
            this.callback = callback;
            appId = wxAppId;
            // A new IWXAPI is created and registered with the app ID for each request.
            IWXAPI api = WXAPIFactory.createWXAPI(activity, wxAppId);
            api.registerApp(wxAppId);

            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The state is an HMAC of the current time bucket, which isValidState can check.
            req.state = new StateGenerator(activity).createState();
            return api.sendReq(req);
        }

        @Override
        public void onSuccess(String code) {
            // Responses that arrive before any request has registered a callback are dropped.
            if (callback != null) {
                callback.onSuccess(code);
            }
        }

        @Override
        public void onFailed(int error) {
            if (callback != null) {
                callback.onFailed(error);
            }
        }

        /**
         * The nested holder class creates INSTANCE when getInstance first touches it.
         */
        private abstract static class SingletonHolder {
            static WechatAuthClient INSTANCE = new WechatAuthClient();
        }
    }

    public static class StateGenerator {

        final private String packageName;

        /**
         * Bucket width in milliseconds: 10,000,000 ms, about 2.8 hours. Example: getTime() of
         * 25,000,000 gives bucket 2.
         */
        private static final Long TIME_BUCKET = 10000000L;

        private static final String STATE_MAC_ALGORITHM = "HmacSHA256";

        /**
         * A random 32-byte key made once per process, so states created before a restart no longer
         * validate.
         */
        private static final byte[] STATE_KEY = newStateKey();

        private static byte[] newStateKey() {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            return key;
        }

        public StateGenerator(Context context) {
            packageName = context.getPackageName();
        }

        public String createState() {
            Long currentBucket = new Date().getTime() / TIME_BUCKET;
            // The state is the hex HMAC of packageName + "." + bucket number.
            return signState(String.valueOf(currentBucket));
        }

        public boolean isValidState(String receivedState) {
            if (receivedState == null) {
                return false;
            }

            // Accepts the current or the previous bucket. Example: a state made in bucket 2 still
            // passes anywhere in bucket 3 and fails from bucket 4, so it lives between 10,000,000
            // and 20,000,000 ms.
            Long currentBucket = new Date().getTime() / TIME_BUCKET;
            String prevBucketSignature = signState(String.valueOf(currentBucket - 1));
            String currentBucketSignature = signState(String.valueOf(currentBucket));

            return receivedState.equals(prevBucketSignature) ||
                    receivedState.equals(currentBucketSignature);
        }

        private String signState(String data) {
            try {
                Mac mac = Mac.getInstance(STATE_MAC_ALGORITHM);
                mac.init(new SecretKeySpec(STATE_KEY, STATE_MAC_ALGORITHM));
                return DigestUtils.bytesToHex(mac.doFinal((packageName + "." + data).getBytes()));
            } catch (GeneralSecurityException e) {
                // Checked security exceptions from Mac setup are rethrown unchecked, so callers of
                // createState need no handling.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Outcome of one WeChat auth request: an authorization code, or an integer error code.
     */
    public interface WechatAuthCallback {
        void onSuccess(String code);

        void onFailed(int code);
    }
}
