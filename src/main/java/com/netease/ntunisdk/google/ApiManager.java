/*
 * Process-wide holder that creates the Google backend implementations and decides which one
 * callers get. init always builds and initialises the credential implementation, and it adds the
 * Play Games v2 one only when the Play Games SDK class can be loaded. getApi returns v2 only if
 * that class is present and the current name selects it; otherwise it returns the credential
 * implementation. The current name starts as the credential name and is changed through
 * setCurrentApiName.
 */
package com.netease.ntunisdk.google;

import android.app.Activity;
import android.text.TextUtils;

import androidx.credentials.CredentialManager;

import com.google.android.gms.games.Player;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashMap;

public class ApiManager {

    public static final String API_NAME_PGS_V2 = "google_pgs_v2";

    public  static final String API_NAME_PGS_V1 = "google_credential";

    private HashMap<String, Api> mApiMap = new HashMap<>();

    private String mCurrentApiName = API_NAME_PGS_V1;

    private static volatile ApiManager sInstance;

    private ApiManager() {

    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static ApiManager getInstance() {
        if (sInstance == null) {
            synchronized (ApiManager.class) {
                if (sInstance == null) {
                    sInstance = new ApiManager();
                }
            }
        }
        return sInstance;
    }

    public void init(Activity activity, String mAppId, String mWebClientId, String mChannel){
        if (isPGSV2SDK()) {
            Api<Player> pgsV2 = new GooglePGSV2Api();
            pgsV2.init(activity,mAppId,mWebClientId,mChannel);
            mApiMap.put(API_NAME_PGS_V2, pgsV2);
        }

        Api<CredentialManager> credentialV1 = new GoogleCredentialApi();
        credentialV1.init(activity,mAppId,mWebClientId,mChannel);
        mApiMap.put(API_NAME_PGS_V1,credentialV1);
    }

    public Api getApi() {

        // Any name other than API_NAME_PGS_V2, compared case-insensitively, falls through to the
        // credential implementation.
        if (isPGSV2SDK() && mCurrentApiName.equalsIgnoreCase(API_NAME_PGS_V2)) {
            UniSdkUtils.i("GoogleApi", "isPGSV2SDK");
            Api pgsV2 = mApiMap.get(API_NAME_PGS_V2);
            // An instance made here has not had init called, so it lacks the ids and context that
            // init supplies.
            if (pgsV2 == null) {
                pgsV2 = new GooglePGSV2Api();
                mApiMap.put(API_NAME_PGS_V2, pgsV2);
            }
            return pgsV2;
        }

        UniSdkUtils.i("GoogleApi", "isPGSV1SDK");
        Api credentialV1 = mApiMap.get(API_NAME_PGS_V1);
        if (credentialV1 == null) {
            credentialV1 = new GoogleCredentialApi();
            mApiMap.put(API_NAME_PGS_V1, credentialV1);
        }
        return credentialV1;
    }

    public Api getPGSV2Api() {
        if (isPGSV2SDK()) {
            UniSdkUtils.i("GoogleApi", "isPGSV2SDK");
            Api pgsV2 = mApiMap.get(API_NAME_PGS_V2);
            if (pgsV2 == null) {
                pgsV2 = new GooglePGSV2Api();
                mApiMap.put(API_NAME_PGS_V2, pgsV2);
            }
            return pgsV2;
        }
        return null;
    }

    /**
     * @return if package contained "com.google.android.gms.games.PlayGamesSdk",return true.
     */
    public boolean isPGSV2SDK() {
        // Catching Throwable also covers linkage errors while loading the class; the check repeats
        // on every getApi and getPGSV2Api call.
        boolean result;
        try {
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public void setCurrentApiName(String currentApiName) {
        // Null or empty names are ignored, so the previous choice stays in effect.
        if (TextUtils.isEmpty(currentApiName)) {
            return;
        }
        mCurrentApiName = currentApiName;
    }
}
