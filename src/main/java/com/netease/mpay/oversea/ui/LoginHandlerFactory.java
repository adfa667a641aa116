/*
 * Hosts one login flow inside an activity. The constructor sets the content layout, attaches a
 * PageNavigator and builds the flow through createHandler; lifecycle, focus and back events are
 * then forwarded to that flow when it exists. onCreate shows the login page for the stored
 * LoginData, and subclasses replace createHandler to run a different flow.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.LoginViewModel;
import com.netease.mpay.oversea.LoginPlatform;
import com.netease.mpay.oversea.PageNavigator;
import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;
import com.netease.mpay.oversea.thirdapi.ThirdApiManager;

public class LoginHandlerFactory extends LoginHandler {

    protected LoginFlowHandler flowHandler;

    protected final LoginPlatform platform;
    protected String providerName;
    protected TransmissionData.LoginData loginData;

    /**
     * navigator and platform must be set before createHandler runs, because the default
     * createHandler reads both; loginData is stored only afterwards, so an overriding
     * createHandler must use its parameter, not the field.
     */
    public LoginHandlerFactory(Activity activity, final LoginPlatform platform, TransmissionData.LoginData loginData) {
        super(activity);

        activity.setContentView(R.layout.netease_mpay_oversea__content);
        navigator = PageNavigator.create(activity);
        navigator.attach(activity);

        this.platform = platform;

        this.flowHandler = createHandler(activity, loginData);
        this.providerName = ThirdApiManager.getProviderName(activity, platform);
        this.loginData = loginData;
    }

    public LoginFlowHandler createHandler(Activity activity, TransmissionData.LoginData loginData) {
        // setLoginType stamps this handler's platform on loginData before it reaches the factory;
        // resultHandler comes from the base class.
        return LoginFlowFactory.createWithHandler(activity, this.platform, navigator, loginData.setLoginType(this.platform), resultHandler);
    }

    @Override
    public boolean onBackPressed() {
        if (flowHandler != null) {
            return flowHandler.onBackPressed();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (flowHandler != null) {
            flowHandler.onDestroy();
        }
    }

    @Override
    public void onPause() {
        if (flowHandler != null) {
            flowHandler.onPause();
        }
    }

    @Override
    public void onResume() {
        if (flowHandler != null) {
            flowHandler.onResume();
        }
    }

    /**
     * Without a flow an empty ErrorInfo is returned.
     */
    protected ErrorInfo buildError(ThirdPartyLoginError result) {
        if (flowHandler != null) {
            return flowHandler.toErrorInfo(result);
        }
        return new ErrorInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Does not call the base onCreate; it only shows the login page.
        navigator.navigate(LoginViewModel.newLoginModel(loginData));
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        if (flowHandler != null) {
            flowHandler.onFocusChanged(hasFocus);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the page shown, if any.
        if (navigator != null && navigator.getCurrentFragment() != null) {
            navigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }
}
