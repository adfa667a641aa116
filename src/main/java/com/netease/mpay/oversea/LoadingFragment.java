/*
 * Hosts a platform login flow chosen by the login data's type. It forwards the page's visibility,
 * back, stop, destroy, touch and activity-result events to that flow. The flow is built in
 * createView. If no flow is made, or it fails to start, the dialog ends at once with a cancel that
 * carries a login-failed error. Each forwarding method checks for a null flow, so events after a
 * failed build do nothing.
 */
package com.netease.mpay.oversea;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.thirdapi.ThirdPartyLoginError;
import com.netease.mpay.oversea.thirdapi.ThirdApiManager;
import com.netease.mpay.oversea.ui.LoginFlowFactory;
import com.netease.mpay.oversea.ui.LoginFlowHandler;
import com.netease.mpay.oversea.ui.LoginResultHandler;

public class LoadingFragment extends BaseFragment {

    /**
     * Error code put into the failure that ends the dialog when the flow cannot be made or
     * started.
     */
    protected static final int loginFailedCode = 30;
    protected static final String dataKey = "data";

    protected LoginFlowHandler contentView;
    protected String channelToken;
    private com.netease.mpay.oversea.ui.LoginResultHandler.ResultEvent loginState;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.netease_mpay_oversea__loading_layout, container, false);

        loginState = new LoginResultHandler.CancelEvent(ActionType.LOGIN_BIND);
        channelToken = ThirdApiManager.getProviderName(activity, loginData.getLoginType());
        contentView = LoginFlowFactory.createWithHandler(activity, loginData.getLoginType(), pageHost, loginData, dialog);
        // With no flow, or one that cannot start, the dialog is finished at once as cancelled with
        // a failure; the view is still returned. A finished page starts no login: the user centre's
        // first page, which shows until its tabs or the platform's own login screen (launch 27) come.
        if (contentView == null || !pageParam.isFinished() && !contentView.start()) {
            // The cancel reports the login data's web type when it has one, else plain LOGIN.
            ActionType actionType = loginData.webType != null ? loginData.webType : ActionType.LOGIN;
            // With a null flow, handleFailure returns an empty ErrorInfo, so code 30 only reaches
            // the result when a flow exists to map it.
            dialog.finishWithResult(new LoginResultHandler.CancelEvent(actionType, handleFailure(new ThirdPartyLoginError(ThirdPartyLoginError.LoginResultType.LOGIN_FAILED, loginFailedCode))), loginData.getCallback());
        }
        return rootView;
    }

    @Override
    public void onUserVisibleChanged(boolean isVisible) {
        if (contentView != null) {
            contentView.onUserVisibleChanged(isVisible);
        }
    }

    @Override
    public boolean allowsBack() {
        if (contentView != null) {
            // The flow decides back handling, and its answer is passed straight on.
            return contentView.onBackPressed();
        }
        // Without a flow, this returns false.
        return false;
    }

    @Override
    public void onDestroy() {
        if (contentView != null) {
            contentView.onDestroy();
        }
    }

    @Override
    public void onStop() {
        if (contentView != null) {
            // Stopping only pauses the flow; it is torn down in onDestroy or onDestroyContent.
            contentView.onPause();
        }
    }

    /**
     * Lets a caller tear down the flow without the fragment itself being destroyed.
     */
    public void onDestroyContent() {
        if (contentView != null) {
            contentView.onDestroy();
        }
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        if (contentView != null) {
            contentView.onTouchEvent(event);
        }
    }

    protected ErrorInfo handleFailure(ThirdPartyLoginError error) {
        if (contentView != null) {
            return contentView.toErrorInfo(error);
        }

        // Used when no flow exists to translate the error.
        return new ErrorInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (contentView != null) {
            contentView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getTrackName() {
        return null;
    }
}
