package com.netease.mpay.oversea;

import android.app.Activity;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.thirdapi.ThirdLoginResult;
import com.netease.mpay.oversea.ui.TransmissionData;

import java.util.Set;

/**
 * QR-code login: it replaces the current page with a QR login page and reports tracking and
 * results through the shared listener.
 */
public class ThirdPartyQrLogin extends BaseThirdPartyLogin {

    private LoginPlatform platform;
    private PageNavigator createCallback;
    private String qrUrl;
    private TransmissionData.LoginData loginData;

    public ThirdPartyQrLogin(PageNavigator createCallback, String qrUrl,TransmissionData.LoginData loginData) {
        this.createCallback = createCallback;
        this.platform = LoginPlatform.QR_CODE;
        this.qrUrl=qrUrl;
        this.loginData = loginData;
        // The callback is built last, after every field it reads is set.
        this.callback = buildCallback();
    }

    @Override
    public ResultCallback2 buildCallback() {
        return new ResultCallback2() {

            @Override
            public void onStart() {
                OverseaTracker.getInstance().trackStart(ThirdPartyQrLogin.this.loginParams.scene,ThirdPartyQrLogin.this.getPlatform());
            }

            @Override
            public void onCancel() {
                OverseaTracker.getInstance().trackFailure(ThirdPartyQrLogin.this.loginParams.scene, ThirdPartyQrLogin.this.getPlatform(), null, "cancel");
                if (ThirdPartyQrLogin.this.listener != null) {
                    ThirdPartyQrLogin.this.listener.onResult(new ThirdLoginResult(ThirdLoginResult.LoginResultType.LOGIN_CANCEL));
                }
            }

            @Override
            public void onFailed(int code, String reason) {
                // Code -4 is tracked as an error and all other codes as failures. The listener
                // receives both the same way.
                if (code != -4) {
                    OverseaTracker.getInstance().trackFailure(ThirdPartyQrLogin.this.loginParams.scene, ThirdPartyQrLogin.this.getPlatform(), code, reason);
                } else {
                    OverseaTracker.getInstance().trackError(ThirdPartyQrLogin.this.loginParams.scene, ThirdPartyQrLogin.this.getPlatform(), code, reason);
                }

                if (ThirdPartyQrLogin.this.listener != null) {
                    ThirdPartyQrLogin.this.listener.onResult(new ThirdLoginResult(ThirdLoginResult.LoginResultType.LOGIN_FAILED, Integer.valueOf(code)).setErrorMessage(reason));
                }
            }

            @Override
            public void onSuccess(String userName, String loginToken, Set boundPlatforms) {
                Logger2.log("Api Login Success:" + userName);
                OverseaTracker.getInstance().trackSuccess(ThirdPartyQrLogin.this.loginParams.scene, ThirdPartyQrLogin.this.getPlatform());
                if (ThirdPartyQrLogin.this.listener != null) {
                    ThirdPartyQrLogin.this.listener.onSuccess(userName, loginToken, boundPlatforms);
                }
            }
        };
    }

    public static LoginViewModel start(String qrUrl, TransmissionData.LoginData loginData, ResultCallback2 callback) {
        return LoginPageFactory.create(qrUrl,loginData, callback, null);
    }

    @Override
    public LoginPlatform getPlatform() {
        return platform;
    }

    @Override
    public void login(Activity activity, boolean isSilentTry) {
        // Any progress dialog is closed first so that it does not cover the QR page.
        ProgressDialogManager.getInstance().dismiss();
        createCallback.replacePage(start(qrUrl,loginData, callback));
    }

    @Override
    public void abortLogin(Activity activity) {
        // Aborting is reported as failure code -2 with an empty reason, so it is tracked as a
        // failure, not a cancel.
        callback.onFailed(-2, "");
    }
}
