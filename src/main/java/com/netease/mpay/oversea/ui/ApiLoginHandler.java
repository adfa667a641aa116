package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.ActivityNavigator;
import com.netease.mpay.oversea.GamesLoginApi;
import com.netease.mpay.oversea.LoginAvailability;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.Logger2;
import com.netease.mpay.oversea.LoginCallback3;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.FacebookLoginApi;
import com.netease.mpay.oversea.thirdapi.GoogleLoginApi;
import com.netease.mpay.oversea.thirdapi.LoginResult2;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.VkIdLogin;
import com.netease.mpay.oversea.thirdapi.VkLogin;

import java.util.Set;

public class ApiLoginHandler extends LoginHandler {
    private SyncApiAuthCallback callback;
    private int channelType;
    private BaseThirdPartyLogin thirdPartyLogin;

    public ApiLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * The payload is wrapped in a Bundle under "data", and the platform code goes in
     * "channel_type"; onCreate reads both keys.
     */
    public static void start(Activity context, int channelType, TransmissionData.ApiLoginData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("channel_type", channelType);
        ActivityNavigator.startIntentWithType(context, 31, intent);
    }

    /**
     * Maps a LoginPlatform code to a login implementation. Returns null for 0 or unknown codes,
     * which onCreate reports as failure 205.
     */
    public static BaseThirdPartyLogin createThirdApi(int type) {
        if (type == 0) {
            return null;
        } else if (type == LoginPlatform.FACEBOOK.getCode()) {
            return new FacebookLoginApi();
        } else if (type == LoginPlatform.TWITTER.getCode()) {
            return new ThirdPartyLogin(LoginPlatform.TWITTER);
        } else if (type == LoginPlatform.VK.getCode()) {
            if (LoginAvailability.isVkIdPresent()) {
                return new VkIdLogin();
            }
            return new VkLogin();
        } else if (type == LoginPlatform.GOOGLE.getCode()) {
            // Google sign-in takes precedence over the games SDK; if both are disabled, it still
            // falls back to GoogleLoginApi.
            if (SdkContext.getUserStore().isGoogleSignInEnabled()) {
                return new GoogleLoginApi();
            } else if (SdkContext.getUserStore().isGamesSdkEnabled()) {
                return new GamesLoginApi();
            } else {
                return new GoogleLoginApi();
            }
        }
        return null;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();

        TransmissionData.ApiLoginData data = null;
        // A missing bundle or Parcel throws here and leaves callback null. channelType may then
        // stay 0, which also ends in a null login.
        try {
            data = intent.getBundleExtra("data").getParcelable("data");
            channelType = intent.getIntExtra("channel_type", 0);
            // This consumes the stored callback, so it must be read only once for each request.
            callback = data.getCallback();
        } catch (Exception e) {
            Logger2.log(e);
        }
        thirdPartyLogin = createThirdApi(channelType);

        if (thirdPartyLogin == null) {
            if (callback != null) {
                callback.onFailure(205);
            }
            this.resultHandler.finish();
            return;
        }

        // Both outcomes finish the screen. Errors are reported as code 204; success hands the
        // account, token and emails straight through.
        thirdPartyLogin.login(activity, false, new LoginCallback3() {
            @Override
            public void onError(LoginResult2 result) {
                if (callback != null) {
                    callback.onFailure(204);
                }
                ApiLoginHandler.this.resultHandler.finish();
            }

            @Override
            public void onSuccess(String account, String token, Set<String> emails) {
                if (callback != null) {
                    callback.onSuccess(account, token, emails);
                }
                ApiLoginHandler.this.resultHandler.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the third-party login, which hands them to its SDK.
        if (thirdPartyLogin != null) {
            thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

}
