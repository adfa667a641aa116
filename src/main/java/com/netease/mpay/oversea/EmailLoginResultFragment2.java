/*
 * Shows the result page after an email step, telling the user either that the password was reset
 * or that the email step succeeded, and reports the outcome to the platform entry's config.
 * Confirming, including by the back key, finishes the host with the entry's server URL and reports
 * success with the app id and secret. Closing, offered only on the NT_EMAIL channel, reports
 * failure code 10006 instead.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class EmailLoginResultFragment2 extends BaseFragment {

    /**
     * Returns to a fresh login model when the entry has no server URL and finishes with that URL
     * otherwise; either way the config then gets failure 10006 with a connect-error message that
     * names the email account channel.
     */
    private void handleCancel() {
        String serverUrl = ((PlatformEntry) tab).getServerUrl();
        if (TextUtils.isEmpty(serverUrl)) {
            pageHost.navigate(LoginViewModel.newLoginModel(loginData));
        } else {
            pageHost.finish(serverUrl);
        }
        String channelName = PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_account);
        String failMessage = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, channelName);
        ((PlatformEntry) tab).getConfig().onFailed(10006, failMessage);
    }

    private void onConfirmClicked(){
        finishSuccess();
    }

    private void finishSuccess() {
        pageHost.finish(((PlatformEntry) tab).getServerUrl());
        ((PlatformEntry) tab).getConfig().onSuccess(((PlatformEntry) tab).getAppId(), ((PlatformEntry) tab).getAppSecret(), null);
    }

    /**
     * The back key is routed to confirmation, so it reports success rather than failure.
     */
    @Override
    public boolean allowsBack() {
        onConfirmClicked();
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_login_result, container, false);

        TextView closeView = (TextView) root.findViewById(R.id.netease_mpay_oversea__close);
        closeView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                handleCancel();
            }
        });

        // INVISIBLE rather than GONE keeps the close button's space in the layout on other
        // channels.
        if (LoginPlatform.NT_EMAIL == ((PlatformEntry) tab).getChannel()) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(View.INVISIBLE);
        }

        TextView tipsTv = (TextView) root.findViewById(R.id.netease_mpay_oversea__tips);
        // The reset-success text is chosen only when the parent page key is
        // hydra_email_password_new; any other key gets the plain success text.
        if ( tab.parentKey.equals("hydra_email_password_new") ) {
            tipsTv.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_reset_success));
        } else {
            tipsTv.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_success));
        }

        Button positiveBtn = (Button) root.findViewById(R.id.netease_mpay_oversea__positive_button);
        positiveBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onConfirmClicked();
            }
        });

        return root;
    }

    @Override
    public String getTrackName() {
        return null;
    }
}
