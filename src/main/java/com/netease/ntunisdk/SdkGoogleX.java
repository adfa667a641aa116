/*
 * Connects the SDK base class to Google sign-in and game services. init asks ApiManager for an Api
 * and keeps it in mApi. Login, logout, leaderboards, events, friend lists, email and profile
 * requests all go through mApi. Achievement and custom-event calls instead fetch the PGSV2 Api
 * from ApiManager on every call. Results come back through CallBack instances and are passed
 * either to the base class's Done/Finished hooks or, for requests that arrived through extendFunc,
 * to extendFuncCall as a JSON string. init must run first, because every mApi path returns early
 * while mApi is null, and the three display entry points share one timestamp that lets through at
 * most one call per 1200 ms.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.google.Api;
import com.netease.ntunisdk.google.ApiManager;
import com.netease.ntunisdk.google.CallBack;
import com.netease.ntunisdk.google.OnQueryFriendListCallBack;
import com.netease.ntunisdk.utils.ADStrUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkGoogleX extends SdkBase {
    private final static String TAG = "SdkGoogleX";
    /**
     * getSDKVersion appends "(1)", so the reported version string is "8.4(1)".
     */
    private final static String SDK_VERSION = "8.4";

    /**
     * Returned by getChannel, handed to ApiManager.init, and copied into the "channel" field of
     * LogAdsEvent replies.
     */
    private static final String CHANNEL_ID = "google";
    /**
     * Set only in init, from ApiManager.getApi; while it is null, every method that uses it
     * returns without calling the API and without reporting a result.
     */
    private Api mApi;
    /**
     * Epoch milliseconds of the last display call that was let through; it starts at 0, so the
     * first call always passes the 1200 ms check.
     */
    private long pre_exe_time = 0;
    /**
     * Stays false when init gets no Api, so FEATURE_HAS_FRIEND is then reported as off.
     */
    private boolean mHasFriends = false;

    public SdkGoogleX(Context context) {
        super(context);
    }

    /**
     * Looks up a string resource by name at runtime; if no such resource exists, getIdentifier
     * yields 0 and Context.getString throws Resources.NotFoundException, which would abort init
     * before finishInit.
     */
    private String getString(String name) {
        int resId = myCtx.getResources().getIdentifier(name, "string", myCtx.getPackageName());
        return myCtx.getString(resId);
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.i(TAG, "requestCode=" + requestCode);
        UniSdkUtils.i(TAG, "resultCode=" + resultCode);
        if (null != mApi) {
            mApi.onActivityResult((Activity) myCtx, requestCode, resultCode, data);
        }
    }

    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");

        // These four features are set without any check, while FEATURE_HAS_FRIEND further down
        // waits until the Api is known.
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);
        setFeature("FEATURE_HAS_RANK", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);

        setPropInt("INNER_MODE_TRACKING_CHANNEL", 1);

        String channel = getChannel();
        String webAppClientId = getString("google_web_app_client_id");
        String sc_app_id = getString("google_sc_app_id");
        UniSdkUtils.i(TAG, "google_sc_app_id=" + sc_app_id);
        // The parse only validates the id. Input "abc" throws NumberFormatException, which is
        // caught and leaves 0, and input "0" also gives 0; both log an error and show a toast, but
        // init goes on and passes the original string to ApiManager.
        long withGoogleAppID = 0;
        try {
            withGoogleAppID = Long.parseLong(sc_app_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (0 == withGoogleAppID) {
            UniSdkUtils.e(TAG, "google_app_id must be a long integer, please do modify Unipack settings");
            Toast.makeText(myCtx, "ERROR: google_app_id must be a long integer", Toast.LENGTH_LONG).show();
        }

        ApiManager apiMgr = ApiManager.getInstance();
        // ApiManager must be initialised before the current API name is set and getApi is read
        // below.
        apiMgr.init((Activity) myCtx, sc_app_id, webAppClientId, channel);
        // The "google_api_key" property chooses which Api ApiManager returns, and falls back to
        // "google_credential" when the property is unset.
        String currApiName = SdkMgr.getInst().getPropStr("google_api_key", "google_credential");
        apiMgr.setCurrentApiName(currApiName);
        mApi = apiMgr.getApi();
        if (null != mApi) {
            mHasFriends = mApi.hasFriends();
        }
        setFeature("FEATURE_HAS_FRIEND", mHasFriends);

        // Reached whether or not the app id parsed and whether or not an Api was found, so the
        // caller always sees init succeed with code 0.
        listener.finishInit(0);
    }

    @Override
    public void login() {
        UniSdkUtils.i(TAG, " start login");
        if (null == mApi) {
            return;
        }
        // On true, login state is set to 1 and code 0 is reported; on false, the common props are
        // cleared and code 10 is reported.
        mApi.login((Activity) myCtx, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean result) {
                if (result) {
                    setLoginStat(1);
                    loginDone(0);
                } else {
                    resetCommonProp();
                    loginDone(10);
                }
            }
        });
    }

    @Override
    public String getLoginSession() {
        // The session comes from the SESSION prop only while hasLogin is true; otherwise the
        // literal "not_login" is returned, whereas getLoginUid returns an empty string in that
        // case.
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public void checkOrder(OrderInfo cpOrder) {
        UniSdkUtils.i(TAG, "checkOrder");
        // Hands the order to the first SdkBase met in sdkInstMap's key iteration. With one entry
        // that is simply that entry; with several, the choice follows the map's iteration order.
        // An empty or null map instead marks the order with status 3 and a reason, then completes
        // it at once.
        if (sdkInstMap != null && sdkInstMap.size() >= 1) {
            Set<String> keySet = sdkInstMap.keySet();
            Iterator<String> it = keySet.iterator();
            String nextSdk = it.next();
            SdkBase instance = sdkInstMap.get(nextSdk);
            instance.checkOrder(cpOrder);
        } else {
            UniSdkUtils.e(TAG, "sdkInstMap为空或size()小于1");
            cpOrder.setOrderStatus(3);
            cpOrder.setOrderErrReason("sdkInstMap为空或size()小于1");
            checkOrderDone(cpOrder);
        }
    }

    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");
        if (null == mApi) {
            return;
        }
        // The local login props are cleared and logout is reported as code 0 no matter how the
        // returned Task ended.
        mApi.logout((Activity) myCtx, new CallBack<Task<Void>>() {
            @Override
            public void onFinish(Task<Void> result) {
                resetCommonProp();
                logoutDone(0);
            }
        });
    }

    @Override
    public String getUniSDKVersion() {
        return getSDKVersion();
    }

    /**
     * Intentionally does nothing for this channel.
     */
    @Override
    public void openManager() {

    }

    @Override
    public void exit() {
        super.exit();
    }

    @Override
    public void updateRank(String rankId, double score) {
        UniSdkUtils.i(TAG, "updateRank");
        UniSdkUtils.i(TAG, "id=" + rankId);
        UniSdkUtils.i(TAG, "score=" + score);
        if (null == mApi) {
            return;
        }
        // The Api's boolean result is passed straight to updateRankFinished.
        mApi.updateRank((Activity) myCtx, rankId, score, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean aBoolean) {
                updateRankFinished(aBoolean);
            }
        });
    }

    @Override
    public void displayLeaderboard(String rankId) {
        UniSdkUtils.i(TAG, "displayLeaderboard, leaderboardId:" + rankId);
        // Example: a call at t=1000 sets pre_exe_time; a call at t=1800 gives 800 < 1200 and is
        // dropped without changing the timestamp; a call at t=2300 gives 1300 and goes through.
        long duration = System.currentTimeMillis() - pre_exe_time;
        if (1200 > duration) {
            UniSdkUtils.w(TAG, "cool down.");
            return;
        }
        // The timestamp is stored before the mApi check, so a call made without an Api still
        // starts a cooldown.
        pre_exe_time = System.currentTimeMillis();
        if (null == mApi) {
            return;
        }
        mApi.displayLeaderboard((Activity) myCtx, rankId, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean aBoolean) {
                UniSdkUtils.w(TAG, "displayLeaderboard finish.");
            }
        });
    }

    @Override
    protected void trackCustomEvent(final String eventName, String json) {
        try {
            if (TextUtils.isEmpty(eventName)) {
                UniSdkUtils.w(TAG, "eventName is empty");
                return;
            }

            if (TextUtils.isEmpty(json)) {
                UniSdkUtils.w(TAG, "json param is empty");
                return;
            }

            UniSdkUtils.d(TAG, "eventName: " + eventName + ", " + json);

            JSONObject jsonObject = new JSONObject(json);
            // optJSONObject yields null when the key is absent or holds something other than an
            // object, which the check below treats the same as an empty object.
            JSONObject googleObject = jsonObject.optJSONObject("google");
            if (googleObject == null || googleObject.length() == 0) {
                UniSdkUtils.w(TAG, "google param is empty");
                return;
            }

            Api pgsv2Api = ApiManager.getInstance().getPGSV2Api();
            if (null == pgsv2Api) {
                UniSdkUtils.i(TAG, "pgsv2Api = null");
                trackCustomEventApiError(eventName, "pgsv2Api is null");
                return;
            }

            // The submission is asynchronous; the reply to extendFuncCall is sent later from the
            // callback, never from this method.
            pgsv2Api.submitGameStats((Activity) myCtx, eventName, googleObject, new CallBack<Boolean>() {
                @Override
                public void onFinish(Boolean success) {
                    if (success) {
                        trackCustomEventCallback(eventName, true, null);
                    } else {
                        trackCustomEventCallback(eventName, false, "submit failed");
                    }
                }
            });

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "trackCustomEvent Exception: " + e.getMessage());
        }
    }

    /**
     * Reply used when no PGSV2 Api exists: result false with respCode 10000 and the message in
     * respMsg.
     */
    private void trackCustomEventApiError(String eventName, String errorMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "LogAdsEvent");
            obj.putOpt("eventName", eventName);
            obj.putOpt("channel", getChannel());
            obj.putOpt("result", false);
            obj.putOpt("respCode", 10000);
            obj.putOpt("respMsg", errorMsg);
            extendFuncCall(obj.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * respCode stays 0 and respMsg "success" for both outcomes; failure shows as result false with
     * errorCode 10000 and errorMsg added.
     */
    private void trackCustomEventCallback(String eventName, boolean success, String errMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "LogAdsEvent");
            obj.putOpt("eventName", eventName);
            obj.putOpt("channel", getChannel());
            obj.putOpt("result", success);
            obj.putOpt("respCode", 0);
            obj.putOpt("respMsg", "success");

            if (!success) {
                obj.putOpt("errorCode", 10000);
                obj.putOpt("errorMsg", errMsg);
            }
            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void updateAchievement(String achievenmentId, int step) {
        UniSdkUtils.i(TAG, "updateAchievement");
        UniSdkUtils.i(TAG, "achievenmentId=" + achievenmentId);
        UniSdkUtils.i(TAG, "step=" + step);

        Api pgsv2Api = ApiManager.getInstance().getPGSV2Api();
        if (pgsv2Api != null) {
            pgsv2Api.updateAchievement((Activity) myCtx, achievenmentId, step, new CallBack<Boolean>() {
                @Override
                public void onFinish(Boolean aBoolean) {
                    updateAchievementFinished(aBoolean);
                }
            });

        } else {
            UniSdkUtils.i(TAG, "pgsv2Api = null");
        }
    }

    @Override
    public void displayAchievement() {
        UniSdkUtils.i(TAG, "displayAchievement");

        // Shares pre_exe_time with displayLeaderboard and extDisplayAchievement, so opening the
        // leaderboard and then achievements within 1200 ms drops the second request.
        long duration = System.currentTimeMillis() - pre_exe_time;
        if (1200 > duration) {
            UniSdkUtils.w(TAG, "cool down.");
            return;
        }
        pre_exe_time = System.currentTimeMillis();

        Api pgsv2Api = ApiManager.getInstance().getPGSV2Api();
        if (pgsv2Api != null) {
            // Nothing is reported back on this path, success or failure.
            pgsv2Api.displayAchievement((Activity) myCtx);

        } else {
            UniSdkUtils.i(TAG, "pgsv2Api = null");
        }
    }

    // Extended function: displayAchievement
    private void extDisplayAchievement() {
        // Unlike displayAchievement, this extendFunc path replies for the cooldown and missing-Api
        // cases; a successful display sends no reply at all.
        UniSdkUtils.i(TAG, "extDisplayAchievement");

        long duration = System.currentTimeMillis() - pre_exe_time;
        if (1200 > duration) {
            UniSdkUtils.w(TAG, "cool down.");
            extDisplayAchievementCallback("cool down");
            return;
        }
        pre_exe_time = System.currentTimeMillis();

        Api pgsv2Api = ApiManager.getInstance().getPGSV2Api();
        if (pgsv2Api != null) {
            pgsv2Api.displayAchievement((Activity) myCtx);

        } else {
            UniSdkUtils.i(TAG, "pgsv2Api = null");
            extDisplayAchievementCallback("pgsv2Api is null");
        }
    }

    /**
     * Failure-only reply that uses "success" and "error" keys instead of the result/respCode shape
     * the other extended replies use.
     */
    private void extDisplayAchievementCallback(String errMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "displayAchievement");
            obj.putOpt("success", false);
            obj.putOpt("error", errMsg);

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // Extended function: updateAchievement
    private void extUpdateAchievement(final String achievenmentId, int step) {
        // An empty id, including the "" that extendFunc passes when "achievementId" is missing,
        // gets a respCode 2 reply and never reaches the Api.
        UniSdkUtils.i(TAG, "extUpdateAchievement");
        UniSdkUtils.i(TAG, "achievementId=" + achievenmentId);
        UniSdkUtils.i(TAG, "step=" + step);

        if (TextUtils.isEmpty(achievenmentId)) {
            UniSdkUtils.e(TAG, "achievementId invalid.");
            extUpdateAchievementParamError(achievenmentId);
            return;
        }

        Api pgsv2Api = ApiManager.getInstance().getPGSV2Api();
        if (pgsv2Api != null) {
            pgsv2Api.updateAchievement((Activity) myCtx, achievenmentId, step, new CallBack<Boolean>() {
                @Override
                public void onFinish(Boolean success) {
                    if (success) {
                        extUpdateAchievementCallback(achievenmentId, true, null);
                    } else {
                        extUpdateAchievementCallback(achievenmentId, false, "update failed");
                    }
                }
            });

        } else {
            UniSdkUtils.i(TAG, "pgsv2Api = null");
            extUpdateAchievementApiError(achievenmentId, "pgsv2Api is null");
        }
    }

    /**
     * respCode 2 marks a bad parameter, as distinct from 10000, which marks a missing Api.
     */
    private void extUpdateAchievementParamError(String achievementId) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "updateAchievement");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", false);
            obj.putOpt("respCode", 2);  // invalid parameter error
            obj.putOpt("respMsg", "param error");

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void extUpdateAchievementApiError(String achievementId, String errorMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "updateAchievement");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", false);
            obj.putOpt("respCode", 10000);
            obj.putOpt("respMsg", errorMsg);

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same reply shape as trackCustomEventCallback: respCode 0 on both outcomes, with errorCode
     * 10000 and errorMsg added on failure.
     */
    private void extUpdateAchievementCallback(String achievementId, boolean success, String errMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "updateAchievement");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", success);
            obj.putOpt("respCode", 0);
            obj.putOpt("respMsg", "success");

            if (!success) {
                obj.putOpt("errorCode", 10000);
                obj.putOpt("errorMsg", errMsg);
            }

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // Extended function: queryAchievement
    private void extQueryAchievement() {
        // A non-null string from the Api counts as success and null as failure; the string itself
        // is parsed only in the callback method.
        UniSdkUtils.i(TAG, "extQueryAchievement");

        Api pgsv2Api = ApiManager.getInstance().getPGSV2Api();
        if (pgsv2Api != null) {
            pgsv2Api.queryAchievement((Activity) myCtx, new CallBack<String>() {
                @Override
                public void onFinish(String achievementInfoList) {
                    if (achievementInfoList != null) {
                        extQueryAchievementCallback(true, achievementInfoList);
                    } else {
                        extQueryAchievementCallback(false, null);
                    }
                }
            });

        } else {
            UniSdkUtils.i(TAG, "pgsv2Api = null");
            extQueryAchievementApiError("pgsv2Api is null");
        }
    }

    private void extQueryAchievementApiError(String errMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "queryAchievement");
            obj.putOpt("result", false);
            obj.putOpt("respCode", 10000);
            obj.putOpt("respMsg", errMsg);

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * achievementInfoList must be the text of a JSON array, such as "[{...},{...}]"; any other
     * text makes the JSONArray constructor throw, and the exception is caught, so no reply is
     * sent.
     */
    private void extQueryAchievementCallback(boolean success, String achievementInfoList) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "queryAchievement");
            obj.putOpt("result", success);
            obj.putOpt("respCode", 0);
            obj.putOpt("respMsg", "success");

            if (success && achievementInfoList != null)
                obj.putOpt("achievements", new JSONArray(achievementInfoList));

            if (!success) {
                obj.putOpt("errorCode", 10000);
                obj.putOpt("errorMsg", "query failed");
            }

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // Extended function: setAchievementSteps
    private void extSetAchievementSteps(final String achievementId, int steps) {
        // Same flow as extUpdateAchievement, but the count is passed to setAchievementSteps and is
        // read by extendFunc from the "steps" key, not "step".
        UniSdkUtils.i(TAG, "extSetAchievementSteps");
        UniSdkUtils.i(TAG, "achievementId=" + achievementId);
        UniSdkUtils.i(TAG, "steps=" + steps);

        if (TextUtils.isEmpty(achievementId)) {
            UniSdkUtils.e(TAG, "achievementId invalid.");
            extSetAchievementStepsParamError(achievementId);
            return;
        }

        Api pgsv2Api = ApiManager.getInstance().getPGSV2Api();
        if (pgsv2Api != null) {
            pgsv2Api.setAchievementSteps((Activity) myCtx, achievementId, steps, new CallBack<Boolean>() {
                @Override
                public void onFinish(Boolean success) {
                    if (success) {
                        extSetAchievementStepsCallback(achievementId, true, null);
                    } else {
                        extSetAchievementStepsCallback(achievementId, false, "set steps failed");
                    }
                }
            });

        } else {
            UniSdkUtils.i(TAG, "pgsv2Api = null");
            extSetAchievementStepsApiError(achievementId, "pgsv2Api is null");
        }
    }

    /**
     * Parameter-error reply for setAchievementSteps, with respCode 2 and the offending id echoed
     * back.
     */
    private void extSetAchievementStepsParamError(String achievementId) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "setAchievementSteps");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", false);
            obj.putOpt("respCode", 2);
            obj.putOpt("respMsg", "param error");

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Missing-Api reply for setAchievementSteps, with respCode 10000 and the message in respMsg.
     */
    private void extSetAchievementStepsApiError(String achievementId, String errMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "setAchievementSteps");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", false);
            obj.putOpt("respCode", 10000);
            obj.putOpt("respMsg", errMsg);

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Result reply for setAchievementSteps: respCode 0 on both outcomes, with errorCode 10000 and
     * errorMsg added on failure.
     */
    private void extSetAchievementStepsCallback(String achievementId, boolean success, String errMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "setAchievementSteps");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", success);
            obj.putOpt("respCode", 0);
            obj.putOpt("respMsg", "success");

            if (!success) {
                obj.putOpt("errorCode", 10000);
                obj.putOpt("errorMsg", errMsg);
            }

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // Extended function: revealAchievement
    private void extRevealAchievement(final String achievementId) {
        // Takes only an id; an empty id gets the respCode 2 reply and a missing Api gets the
        // respCode 10000 reply.
        UniSdkUtils.i(TAG, "extRevealAchievement");
        UniSdkUtils.i(TAG, "achievementId=" + achievementId);

        if (TextUtils.isEmpty(achievementId)) {
            UniSdkUtils.e(TAG, "achievementId invalid.");
            extRevealAchievementParamError(achievementId);
            return;
        }

        Api pgsv2Api = ApiManager.getInstance().getPGSV2Api();
        if (pgsv2Api != null) {
            pgsv2Api.revealAchievement((Activity) myCtx, achievementId, new CallBack<Boolean>() {
                @Override
                public void onFinish(Boolean success) {
                    if (success) {
                        extRevealAchievementCallback(achievementId, true, null);
                    } else {
                        extRevealAchievementCallback(achievementId, false, "reveal failed");
                    }
                }
            });

        } else {
            UniSdkUtils.i(TAG, "pgsv2Api = null");
            extRevealAchievementApiError(achievementId, "pgsv2Api is null");
        }
    }

    /**
     * Parameter-error reply for revealAchievement, with respCode 2 and the offending id echoed
     * back.
     */
    private void extRevealAchievementParamError(String achievementId) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "revealAchievement");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", false);
            obj.putOpt("respCode", 2);
            obj.putOpt("respMsg", "param error");

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Missing-Api reply for revealAchievement, with respCode 10000 and the message in respMsg.
     */
    private void extRevealAchievementApiError(String achievementId, String errMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "revealAchievement");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", false);
            obj.putOpt("respCode", 10000);
            obj.putOpt("respMsg", errMsg);

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Result reply for revealAchievement: respCode 0 on both outcomes, with errorCode 10000 and
     * errorMsg added on failure.
     */
    private void extRevealAchievementCallback(String achievementId, boolean success, String errMsg) {
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "revealAchievement");
            obj.putOpt("achievementId", achievementId);
            obj.putOpt("result", success);
            obj.putOpt("respCode", 0);
            obj.putOpt("respMsg", "success");

            if (!success) {
                obj.putOpt("errorCode", 10000);
                obj.putOpt("errorMsg", errMsg);
            }

            extendFuncCall(obj.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void updateEvent(String eventId, int step) {
        UniSdkUtils.i(TAG, "updateEvent");
        UniSdkUtils.i(TAG, "eventId=" + eventId);
        UniSdkUtils.i(TAG, "incrementAmount=" + step);

        if (null == mApi) {
            return;
        }
        // Passes no callback, so no completion or failure is reported.
        mApi.updateEvent((Activity) myCtx, eventId, step);
    }

    @Override
    public void queryFriendList() {
        // The second argument selects where the result goes: 0 for the plain friend list, 1 for
        // in-game friends, 2 for invitees and 3 for the extendFunc reply; every caller shown
        // passes forceReload as true.
        queryFriendList(0, true);
    }

    @Override
    public void queryFriendListInGame() {
        queryFriendList(1, true);
    }

    @Override
    public void queryAvailablesInvitees() {
        queryFriendList(2, true);
    }

    private void queryFriendList(int playerCollection, boolean forceReload) {
        UniSdkUtils.i(TAG, "queryFriendList");

        if (null == mApi) {
            return;
        }
        mApi.queryFriendList((Activity)myCtx, playerCollection, forceReload, new OnQueryFriendListCallBack() {
            @Override
            public void onFinish(List<AccountInfo> AccountList, int discriminateId) {
                queryFriendListCallback(AccountList, discriminateId);
            }
        });
    }

    /**
     * The switch routes on the discriminateId that comes back, and 0–3 match the playerCollection
     * values callers pass; any other value gets no reply.
     */
    private void queryFriendListCallback(List<AccountInfo> AccountList, int discriminateId) {
        switch (discriminateId) {
            case 0:
                queryFriendListFinished(AccountList);
                break;
            case 1:
                queryFriendListInGameFinished(AccountList);
                break;
            case 2:
                queryAvailablesInviteesFinished(AccountList);
                break;
            // Builds {"methodId":"queryFriendList","results":[...]} with one AccountInfo.obj2Json
            // entry per account.
            case 3:
                // result of the extendFunc "queryFriendList" request
                try {
                    JSONObject obj = new JSONObject();
                    obj.putOpt("methodId", "queryFriendList");

                    JSONArray arr = new JSONArray();
                    // A null list throws here; the catch swallows it, so no reply reaches
                    // extendFuncCall.
                    for (AccountInfo account : AccountList) {
                        arr.put(AccountInfo.obj2Json(account));
                    }
                    obj.putOpt("results", arr);

                    extendFuncCall(obj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void queryMyAccount() {
        UniSdkUtils.i(TAG, "queryMyAccount");

        if (null == mApi) {
            return;
        }
        // The AccountInfo from the Api is passed unchanged to queryMyAccountFinished.
        mApi.queryMyAccount((Activity) myCtx, new CallBack<AccountInfo>() {
            @Override
            public void onFinish(AccountInfo accountInfo) {
                queryMyAccountFinished(accountInfo);
            }
        });
    }

    interface CheckAccountCallback {
        void onCallback(GoogleSignInAccount account);
    }

    interface SignOutCallback {
        void onCallback(Task<Void> completedTask);
    }

    private void showProfile(String playerId) {
        if (null == mApi) {
            return;
        }
        // The callback ignores its result, so callers get no confirmation that the profile was
        // shown.
        mApi.showProfile((Activity) myCtx, playerId, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean aBoolean) {
            }
        });
    }

    @Override
    public void extendFunc(String param) {
        UniSdkUtils.i(TAG, "extendFunc: " + param);

        try {
            JSONObject jsonObject = new JSONObject(param);
            String methodId = jsonObject.optString("methodId");

            if ("requestEmailFromGoogleAccount".equalsIgnoreCase(methodId)) {
                requestEmailFromGoogleAccount();

            } else if ("signOutGoogleAccount".equalsIgnoreCase(methodId)) {
                signOut();

            } else if ("queryFriendList".equalsIgnoreCase(methodId)) {
                queryFriendList(3, true);

            } else if ("showProfile".equalsIgnoreCase(methodId)) {
                String playerId = jsonObject.optString("playerId");
                // An empty playerId is logged and dropped without any reply.
                if(!TextUtils.isEmpty(playerId)) {
                    showProfile(playerId);
                } else {
                    UniSdkUtils.e(TAG, "playerId invalid.");
                }

            } else if ("displayAchievement".equalsIgnoreCase(methodId)) {
                extDisplayAchievement();

            } else if ("updateAchievement".equalsIgnoreCase(methodId)) {
                String achieveId = jsonObject.optString("achievementId");
                int step = jsonObject.optInt("step", 0);
                extUpdateAchievement(achieveId, step);

            } else if ("queryAchievement".equalsIgnoreCase(methodId)) {
                extQueryAchievement();

            } else if ("setAchievementSteps".equalsIgnoreCase(methodId)) {
                String achieveId = jsonObject.optString("achievementId");
                int steps = jsonObject.optInt("steps", 0);
                extSetAchievementSteps(achieveId, steps);

            } else if ("revealAchievement".equalsIgnoreCase(methodId)) {
                String achieveId = jsonObject.optString("achievementId");
                extRevealAchievement(achieveId);

            } else if ("LogAdsEvent".equalsIgnoreCase(methodId)) {
                // Any failure to get the instance map is logged and treated like an absent map, so
                // the event is still handled here.
                Map<String, SdkBase> sdkInstMap = null;
                try {
                    sdkInstMap = ((SdkBase) SdkMgr.getInst()).getSdkInstMap();
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, "getSecSdkInstMap：" + e.getMessage());
                }

                // When an "ngadvert" instance is registered, this method returns without tracking
                // the event or replying.
                if (sdkInstMap != null && sdkInstMap.containsKey("ngadvert")) {
                    UniSdkUtils.d(TAG, "ngadvert return");
                    return;
                }

                String eventType = jsonObject.optString("event_type");
                if (TextUtils.isEmpty(eventType)) {
                    // The reply is the caller's own request object with respCode 2 and respMsg
                    // added.
                    jsonObject.put("respCode", 2);
                    jsonObject.put("respMsg", "event_type required");
                    extendFuncCall(jsonObject.toString());
                } else {
                    // event_type is read before the transform. trackCustomEvent then submits only
                    // if the transformed object holds a non-empty "google" object.
                    jsonObject = ADStrUtils.transformLogAdsEventJson(jsonObject);
                    trackCustomEvent(eventType, jsonObject.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void requestEmailFromGoogleAccount() {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccount");

        if (null == mApi) {
            return;
        }
        // The email, or null, comes back through the callback and is turned into an extendFunc
        // reply.
        mApi.requestEmailFromGoogleAccount((Activity)myCtx, new CallBack<String>() {
            @Override
            public void onFinish(String accountEmail) {
                requestEmailFromGoogleAccountCallback(accountEmail);
            }
        });
    }

    /**
     * The reply holds either an "email" key or, when the Api returned null, an "error" key, never
     * both.
     */
    private void requestEmailFromGoogleAccountCallback(String email) {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccountCallback, " + email);
        try {
            JSONObject obj = new JSONObject();
            obj.putOpt("methodId", "requestEmailFromGoogleAccount");
            if(email != null) {
                obj.putOpt("email", email);
            } else {
                obj.putOpt("error", "invalid sign-in account");
            }
            extendFuncCall(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the same mApi.logout as logout but neither clears login props nor calls logoutDone; it
     * only reports the Task's state through extendFuncCall.
     */
    private void signOut() {
        if (null == mApi) {
            return;
        }
        mApi.logout((Activity) myCtx, new CallBack<Task<Void>>() {
            @Override
            public void onFinish(Task<Void> result) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.putOpt("methodId", "signOutGoogleAccount");
                    // The three flags are read from the Task handed to the callback and reported
                    // as the API delivered them.
                    obj.putOpt("complete", result.isComplete());
                    obj.putOpt("successful", result.isSuccessful());
                    obj.putOpt("canceled", result.isCanceled());
                    extendFuncCall(obj.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Intentionally does nothing for this channel.
     */
    @Override
    public void upLoadUserInfo() {

    }

    /**
     * Intentionally does nothing; shares are neither sent nor reported.
     */
    @Override
    public void share(ShareInfo shareInfo) {

    }

    @Override
    public String getChannel() {
        return SdkGoogleX.CHANNEL_ID;
    }

    @Override
    public String getSDKVersion() {
        // Produces "8.4(1)", which getUniSDKVersion also returns.
        return SDK_VERSION + "(1)";
    }
}
