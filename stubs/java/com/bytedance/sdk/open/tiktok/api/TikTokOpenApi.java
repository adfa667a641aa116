// Stand-in for the TikTok OpenSDK (com.bytedance.sdk.open.tiktok, not served here): talks to the TikTok app by intents, as far as this device has it.
// A share starts the app's share screen with the media; the app answers by starting the caller's entry activity with
// the extras that handleIntent reads. A login's authorize intent names the app's authorize screen (TikTok's web page where no app is
// there), which answers its caller's result with those extras and the user's _bytedance_params_open_id; the auth code names that user.
package com.bytedance.sdk.open.tiktok.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.tiktok.authorize.Authorization;
import com.bytedance.sdk.open.tiktok.base.ImageObject;
import com.bytedance.sdk.open.tiktok.base.VideoObject;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.share.Share;

import standin.IdToken;


public class TikTokOpenApi {
    /** The TikTok apps, in order of preference. */
    public static final String[] PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};
    public static final String ACTION_SHARE = "com.bytedance.sdk.open.tiktok.SHARE";
    public static final String EXTRA_TYPE = "_bytedance_params_type";
    public static final String EXTRA_ERROR_CODE = "_bytedance_params_error_code";
    public static final String EXTRA_ERROR_MSG = "_bytedance_params_error_msg";
    public static final String EXTRA_SUB_ERROR_CODE = "_aweme_open_sdk_params_sub_error_code";
    public static final String EXTRA_STATE = "_bytedance_params_state";
    public static final String EXTRA_OPEN_ID = "_bytedance_params_open_id";

    private final Activity activity;
    private final String clientKey;

    public TikTokOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    private String installed() {
        for (String p : PACKAGES) {
            try {
                activity.getPackageManager().getPackageInfo(p, 0);
                return p;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next
            }
        }
        return null;
    }

    public boolean isAppInstalled() {
        return installed() != null;
    }

    public boolean isAppSupportShare() {
        // Any installed TikTok app counts as supporting share in this stub, where the SDK also
        // checks the app's version.
        return isAppInstalled();
    }

    /** False when no TikTok app is there. */
    public boolean share(Share.Request request) {
        String app = installed();
        if (app == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_SHARE).setPackage(app)
                .putExtra("_bytedance_params_client_key", clientKey)
                .putExtra("_bytedance_params_from_entry", activity.getPackageName() + "/" + request.callerLocalEntry)
                .putExtra(EXTRA_STATE, request.mState)
                .putStringArrayListExtra("_bytedance_params_hashtag_list", request.mHashTagList);
        Object media = request.mMediaContent == null ? null : request.mMediaContent.mMediaObject;
        if (media instanceof ImageObject) {
            intent.putStringArrayListExtra("_aweme_open_sdk_params_image_paths", ((ImageObject) media).mImagePaths);
        } else if (media instanceof VideoObject) {
            intent.putStringArrayListExtra("_aweme_open_sdk_params_video_paths", ((VideoObject) media).mVideoPaths);
        }
        activity.startActivity(intent);
        return true;
    }

    /** The intent of the authorize screen, for a result. */
    public Intent getAuthorizeIntent(Authorization.Request request) {
        Intent intent = new Intent("com.bytedance.sdk.open.tiktok.AUTHORIZE")
                .putExtra("_bytedance_params_client_key", clientKey)
                .putExtra("_bytedance_params_scope", request.scope)
                .putExtra(EXTRA_STATE, request.state);
        String app = installed();
        return app == null ? intent : intent.setPackage(app);
    }

    /** An answer of the TikTok app goes to onResp; any other intent to onErrorIntent. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent != null && intent.getIntExtra(EXTRA_TYPE, 0) == Authorization.TYPE) {
            Authorization.Response response = new Authorization.Response();
            response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
            response.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
            response.state = intent.getStringExtra(EXTRA_STATE);
            String user = intent.getStringExtra(EXTRA_OPEN_ID);
            // This stub makes the auth code from the open id extra, where the SDK reads the code
            // that the TikTok app put in its answer.
            response.authCode = response.errorCode == 0 && user != null ? IdToken.of(user) : null;
            handler.onResp(response);
            return true;
        }
        if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != Share.TYPE) {
            handler.onErrorIntent(intent);
            return false;
        }
        Share.Response response = new Share.Response();
        response.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        response.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
        response.subErrorCode = intent.getIntExtra(EXTRA_SUB_ERROR_CODE, 0);
        handler.onResp(response);
        return true;
    }
}
