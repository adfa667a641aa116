/*
 * Gets a Google ID token through Android Credential Manager for the mpay oversea layer, which
 * reaches this class by name through exec. Construction registers the instance under "google" with
 * that layer's ApiManager, and init or attachContext supplies the context for creating the
 * CredentialManager. exec sends "login" to a quiet request limited to already authorised accounts,
 * falling back to the full Sign in with Google flow when no credential exists. It sends "switch"
 * straight to that full flow. Both end in apiLogin, which reports through ApiCallback.onFinish
 * with a JSON code, while the game-service methods only log.
 */
package com.netease.ntunisdk.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.netease.mpay.oversea.api.ApiCallback;
import com.netease.mpay.oversea.api.ApiWrapper;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

public class GoogleCredentialApi implements ApiWrapper<CredentialManager>, Api<CredentialManager>{

    private static final String TAG = "GooglePGSApi";
    private boolean isReady = false;
    private Context mApplicationContext;
    private CredentialManager mCredentialManager;
    private String mAppId;
    private String mWebClientId;
    private String mChannel;

    /**
     * Every construction, including the lazy ones in ApiManager, registers the new instance under
     * "google".
     */
    public GoogleCredentialApi(){
        com.netease.mpay.oversea.api.ApiManager.getInstance().put("google", this);
    }

    @Override
    public String apiName() {
        return "google";
    }

    @Override
    public void attachContext(Context context) {
        // Keeps the application context rather than the one passed in, so a CredentialManager
        // created later is not tied to a single activity.
        mApplicationContext = context.getApplicationContext();
    }

    @Override
    public void exec(Activity activity, String methodName, JSONObject args, ApiCallback callback) {
        // Names are matched case-insensitively; any other name does nothing and the callback is
        // never called. args must be non-null, and a missing clientId becomes an empty string
        // through optString.
        if ("switch".equalsIgnoreCase(methodName)) {
            startGoogleSignIn(activity, args.optString("clientId"), callback);
        } else if ("login".equalsIgnoreCase(methodName)) {
            startGoogleIdLogin(activity, args.optString("clientId"), callback);
        }
    }

    @Override
    public void exec(String methodName, ApiCallback callback) {

    }

    @Override
    public void init(JSONObject args) {

    }

    @Override
    public boolean isReady() {
        // Reports whether the two Google identity option classes used by the requests can be
        // loaded; the isReady field plays no part.
        try {
            Class.forName("com.google.android.libraries.identity.googleid.GetGoogleIdOption");
            Class.forName("com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the full Sign in with Google flow for the given server client id with no fallback, so a
     * NoCredentialException on this path ends with code 5.
     */
    private void startGoogleSignIn(Activity activity, String serverClientId, ApiCallback callback) {
        // Instantiate a Google sign-in request
        GetSignInWithGoogleOption signInWithGoogleOption = new GetSignInWithGoogleOption
                .Builder(serverClientId)
                .build();
        // Create the Credential Manager request
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        apiLogin(activity, request, callback, null);
    }

    private void startGoogleIdLogin(Activity activity, String mClientId, ApiCallback callback) {
        // Limiting the request to authorised accounts with auto-select lets a returning user sign
        // in with little prompting. A user with no such account gets NoCredentialException, which
        // triggers the fallback below.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setAutoSelectEnabled(true)
                .setServerClientId(mClientId)
                .build();
        // Create the Credential Manager request
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();
        // Without a stored credential, fall back to the Google sign-in flow
        apiLogin(activity, request, callback, new Runnable() {
            @Override
            public void run() {
                // The fallback passes no runnable of its own, so at most one retry happens and the
                // flow cannot loop.
                startGoogleSignIn(activity, mClientId, callback);
            }
        });
    }

    private void apiLogin(final Activity activity, final GetCredentialRequest getRequest, final  ApiCallback callback, final Runnable failedRunnable) {
        // If this signal is cancelled, the listener reports code 1 with msg "cancel".
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("code", 1);
                    retJson.put("msg", "cancel");
                    callback.onFinish(false, retJson);
                } catch (Exception e) {
                    callback.onFinish(false, new JSONObject());
                }
            }
        });
        UniSdkUtils.e(TAG, "apiLogin, mCredentialManager:" + mCredentialManager);
        // Reuses the manager already built by init or getApiInstance, and only otherwise builds
        // one from the activity.
        if (mCredentialManager == null && activity != null) {
            mCredentialManager = CredentialManager.create(activity);
        }
        // Reached only when no manager exists and activity is null; it reports code 10 and returns
        // before any request is made.
        if (mCredentialManager == null) {
            JSONObject retJson = new JSONObject();
            try {
                retJson.put("code", 10);
                retJson.put("type", "android.credentials.GetCredentialException.TYPE_INTERRUPTED");
                retJson.put("msg", "credential manager is null");
                callback.onFinish(false, retJson);
            } catch (Exception e) {
                callback.onFinish(false, new JSONObject());
            }
            return;
        }
        // Results are delivered on AsyncTask.SERIAL_EXECUTOR one at a time, so callbacks should
        // not assume the main thread.
        mCredentialManager.getCredentialAsync(
                activity,
                getRequest,
                cancellationSignal,
                AsyncTask.SERIAL_EXECUTOR,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    // Handle the successfully returned credential.
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        // Only a CustomCredential of the Google ID token type is converted; its
                        // token and id are sent as idToken and uid with code 0.
                        Credential credential = response.getCredential();
                        // Check if credential is of type Google ID
                        if (credential instanceof CustomCredential &&
                                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equalsIgnoreCase(credential.getType())) {
                            // Create Google ID Token
                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                            Log.d("Google Credential Api", googleIdTokenCredential.toString());
                            String idToken = googleIdTokenCredential.getIdToken();
                            String uid = googleIdTokenCredential.getId();
                            Log.d("Google Credential Api", "UID:" + uid);
                            JSONObject retJson = new JSONObject();
                            try {
                                retJson.put("code", 0);
                                retJson.put("msg", "success");
                                retJson.put("idToken", idToken);
                                retJson.put("uid", uid);
                                callback.onFinish(true, retJson);
                            } catch (Exception e) {
                                // A JSON error here turns the result into a failure with an empty
                                // object.
                                callback.onFinish(false, new JSONObject());
                            }
                        }
                    }

                    // Handle the failure to retrieve credentials.
                    @Override
                    public void onError(GetCredentialException e) {
                        // 13 is the code for any exception type not matched below. No credential
                        // gives 5, or the fallback on the login path; cancellation gives 16,
                        // interrupted 14 and unsupported 3. For example, a user dismissing the
                        // account picker arrives as a cancellation and yields code 16.
                        int errcode = 13;
                        if ((e instanceof NoCredentialException)) {
                            if (failedRunnable != null) {
                                // On the login path this starts the full sign-in flow and returns,
                                // so no error is reported for the first attempt.
                                failedRunnable.run();
                                return;
                            }
                            errcode = 5;
                        }
                        else if(e instanceof GetCredentialCancellationException) {
                            errcode = 16;
                        }
                        else if(e instanceof GetCredentialInterruptedException) {
                            errcode = 14;
                        }
                        else if (e instanceof GetCredentialUnsupportedException) {
                            errcode = 3;
                        }
                        JSONObject retJson = new JSONObject();
                        try {
                            retJson.put("code", errcode);
                            // type and msg come straight from the exception, so callers can tell
                            // finer cases apart.
                            retJson.put("type", e.getType());
                            retJson.put("msg", e.getErrorMessage());
                            callback.onFinish(false, retJson);
                        } catch (Exception e2) {
                            callback.onFinish(false, new JSONObject());
                        }
                    }
                });
    }

    @Override
    public CredentialManager getApiInstance() {
        // Lazily creates the manager from the stored application context. It returns null when no
        // manager exists and attachContext has never run.
        if (mCredentialManager == null && mApplicationContext != null) {
            mCredentialManager = CredentialManager.create(mApplicationContext);
        }
        return mCredentialManager;
    }

    @Override
    public void init(Activity activity, String mAppId, String mWebClientId, String mChannel) {
        this.mAppId = mAppId;
        this.mWebClientId = mWebClientId;
        this.mChannel = mChannel;
        // activity must be non-null, because its application context is read here. The manager is
        // created in this step so that apiLogin and getApiInstance can use it.
        attachContext(activity);
        init(new JSONObject());
        if (mCredentialManager == null) {
            mCredentialManager = CredentialManager.create(activity.getApplicationContext());
        }
    }

    /**
     * Sign-in for this implementation goes through exec; this Api entry point does nothing.
     */
    @Override
    public void signIn(Activity activity, SignInCallback<CredentialManager> callback) {

    }

    @Override
    public void login(Activity activity, CallBack<Boolean> callback) {

    }

    @Override
    public void logout(Activity activity, CallBack<Task<Void>> callback) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void queryFriendList(Activity activity, int pageSize, boolean forceReload, OnQueryFriendListCallBack callBack) {
        // The unsupported operations from here down only log an error and never invoke the given
        // callback.
        UniSdkUtils.e(TAG, "queryFriendList, not support");
    }

    @Override
    public boolean hasFriends() {
        // Always false for this implementation.
        return false;
    }

    @Override
    public void updateEvent(Activity activity, String id, int times) {
        UniSdkUtils.e(TAG, "updateEvent, not support");
    }

    @Override
    public void submitGameStats(Activity activity, String statsName, JSONObject scores, CallBack<Boolean> callback) {
        UniSdkUtils.e(TAG, "submitGameStats, not support");
    }

    @Override
    public void displayAchievement(Activity activity) {
        UniSdkUtils.e(TAG, "displayAchievement, not support");
    }

    @Override
    public void updateAchievement(Activity activity, String achievementId, int step, CallBack<Boolean>callback) {
        UniSdkUtils.e(TAG, "updateAchievement, not support");
    }

    @Override
    public void queryAchievement(Activity activity, CallBack<String> callback) {
        UniSdkUtils.e(TAG, "queryAchievement, not support");
    }

    @Override
    public void setAchievementSteps(Activity activity, String achievementId, int steps, CallBack<Boolean> callback) {
        UniSdkUtils.e(TAG, "setAchievementSteps, not support");
    }

    @Override
    public void revealAchievement(Activity activity, String achievementId, CallBack<Boolean> callback) {
        UniSdkUtils.e(TAG, "revealAchievement, not support");
    }

    @Override
    public void displayLeaderboard(Activity activity, String leaderboardId, CallBack<Boolean> callback) {
        UniSdkUtils.e(TAG, "displayLeaderboard, not support");
    }

    @Override
    public void updateRank(Activity activity, String leaderboardId, double score, CallBack<Boolean> callback) {
        UniSdkUtils.e(TAG, "updateRank, not support");
    }

    @Override
    public void queryMyAccount(Activity activity, CallBack<AccountInfo> callBack) {
        UniSdkUtils.e(TAG, "queryMyAccount, not support");
    }

    @Override
    public void showProfile(Activity activity, String playerId, CallBack<Boolean> callback) {
        UniSdkUtils.e(TAG, "showProfile, not support");
    }

    @Override
    public void requestEmailFromGoogleAccount(Activity activity, CallBack<String> emailCallback) {
        UniSdkUtils.e(TAG, "requestEmailFromGoogleAccount, not support");
    }

}
