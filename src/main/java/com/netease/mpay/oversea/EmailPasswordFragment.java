/*
 * Asks for an email address, checks it and, when valid, stores it, puts it on the platform entry
 * and starts a login request in alternate mode that leads to the email verification page. The
 * field is prefilled from the stored account value, and a delete icon is shown only while the
 * field has text. Back returns to the previous page, while close finishes the host with the
 * entry's server URL and reports cancel to the entry's config.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class EmailPasswordFragment extends BaseFragment {

    /**
     * Storage key under which the last submitted email is kept and read back to prefill the field.
     */
    private static final String accountKey = "account";

    private void performEmailLogin(String email) {
        // Shows the shared progress dialog, which both callbacks dismiss before moving on.
        ProgressDialogManager.getInstance().getDialog(activity);
        // The task gets the email and the login data's web type; on error the dialog is closed and
        // the error goes to handleResult.
        ModeLoginTask task = new ModeLoginTask(activity, email, loginData.webType, true
                , new RequestCallback<StringResult>() {
            @Override
            public void onSuccess(StringResult result) {
                onLoginSuccess(result);
            }

            @Override
            public void onError(int code, ErrorInfo error) {
                ProgressDialogManager.getInstance().dismiss();
                handleResult(error);
            }

            public void onLoginSuccess(StringResult loginInfo) {
                ProgressDialogManager.getInstance().dismiss();
                // On success the next page is the hydra_email_verify session, built with the same
                // server URL, login data and entry.
                pageHost.navigate(LoginSessionBuilder.build(activity, "hydra_email_verify", ((PlatformEntry) tab).getServerUrl(), loginData, (PlatformEntry) tab));
            }
        });
        task.useAlternateMode().execute();
    }

    private void submitEmail(String email) {
        performEmailLogin(email);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_password, container, false);

        TextView backView = (TextView) root.findViewById(R.id.netease_mpay_oversea__back);
        backView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                pageHost.back();
            }
        });

        TextView closeTv = (TextView) root.findViewById(R.id.netease_mpay_oversea__close);
        closeTv.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                pageHost.finish(((PlatformEntry) tab).getServerUrl());
                ((PlatformEntry) tab).getConfig().onCancel();
            }
        });

        TextView title = (TextView) root.findViewById(R.id.netease_mpay_oversea__title);
        title.setText(pageParam.getTitle());

        final ViewGroup regionContainer = (ViewGroup) root.findViewById(R.id.netease_mpay_oversea__flex_region);
        // In landscape the flexible region wraps its content instead of keeping the height set in
        // the layout.
        if( UiUtils.isLandscape(activity) ){
            regionContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        final EditText emailInputBox = (EditText) root.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        emailInputBox.setText(getString(accountKey));
        editTexts.add(emailInputBox);

        final ImageView emailDelete = root.findViewById(R.id.netease_mpay_oversea__email_delete);
        emailDelete.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                emailInputBox.setText("");
            }
        });
        // Hidden at first even when the field was prefilled, because the watcher is added after
        // setText; the icon appears on the next edit.
        emailDelete.setVisibility(View.GONE);

        emailInputBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    emailDelete.setVisibility(View.VISIBLE);
                } else {
                    emailDelete.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Button positiveBtn = (Button) root.findViewById(R.id.netease_mpay_oversea__positive_button);
        positiveBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The trimmed text is checked for emptiness first and then for format, each with
                // its own toast; only a valid address is stored and sent.
                String email = emailInputBox.getText().toString().trim();
                if( TextUtils.isEmpty(email) ){
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
                } else if( !SdkUtils.isValidEmail(email) ) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
                } else {
                    putStored(accountKey, email );
                    ((PlatformEntry) tab).setCredentials(email, null);
                    submitEmail(email);
                }
            }
        });

        return root;
    }

    /**
     * Back from this page goes to the previous page rather than closing the flow.
     */
    @Override
    public boolean allowsBack() {
        pageHost.back();
        return true;
    }

    @Override
    public String getTrackName() {
        return null;
    }
}
