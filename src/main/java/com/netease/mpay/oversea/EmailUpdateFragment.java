/*
 * Shows a page asking for a security email, checks the typed address and submits it for the
 * account that is currently logged in. The confirm button trims and validates the input and
 * records it on the tab's PlatformEntry. submitEmail then reads the stored current login and runs
 * an EmailLoginTask with its uid and token. On success the returned string becomes the entry's
 * extra, and a login session page for "hydra_email_register" is shown. On error the progress
 * dialog closes and the error goes to handleResult.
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

public class EmailUpdateFragment extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.netease_mpay_oversea__uc_email_update, container, false);

        ImageView backView = content.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        backView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                pageHost.back();
            }
        });
        // The back arrow appears only when a previous page tag exists.
        backView.setVisibility(pageParam.previousTag == null ? View.GONE : View.VISIBLE);

        TextView title = content.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(pageParam.getTitle());

        TextView messageView = content.findViewById(R.id.netease_mpay_oversea__message);

        TextView tips = content.findViewById(R.id.netease_mpay_oversea__sub_message);
        tips.setVisibility(View.GONE);
        // The message is the upgrade text followed directly by the check text, with no separator;
        // the sub message view stays hidden.
        messageView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__security_email_upgrade) + PluginHelper.getString(activity, R.string.netease_mpay_oversea__security_email_upgrade_check));

        final EditText emailText = content.findViewById(R.id.netease_mpay_oversea__email_text);
        editTexts.add(emailText);
        emailText.setHint(PluginHelper.getString(activity,R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
        final ImageView emailDelete = content.findViewById(R.id.netease_mpay_oversea__email_delete);
        emailDelete.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                emailText.setText("");
            }
        });
        emailDelete.setVisibility(View.GONE);
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon follows the text length after each edit, so it is visible exactly
                // when the field holds at least one character.
                if (s.length() > 0) {
                    emailDelete.setVisibility(View.VISIBLE);
                } else {
                    emailDelete.setVisibility(View.GONE);
                }
            }
        });

        Button positiveButton = content.findViewById(R.id.netease_mpay_oversea__positive_button);
        positiveButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Surrounding spaces are dropped before the checks, so input of only spaces counts
                // as empty and gets the "enter email" toast rather than the format error.
                String email = emailText.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    showToast(PluginHelper.getString(activity,R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
                } else if (!SdkUtils.isValidEmail(email)) {
                    showToast(PluginHelper.getString(activity,R.string.netease_mpay_oversea__safe_mail_format_error));
                } else {
                    ((PlatformEntry) tab).setCredentials(email, null);
                    // The email is stored on the entry before the request, so it stays stored even
                    // if submitEmail finds no current login and returns.
                    submitEmail(email);
                }
            }
        });

        return content;
    }

    private void submitEmail(final String email) {
        AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId());
        LoginInfo loginInfo = accountInfoRequest.getLoginStore().getCurrentLogin();
        // With no stored login there is no uid or token to send, so the method returns without
        // opening the progress dialog or showing any message.
        if (null == loginInfo) {
            return;
        }

        // Both callbacks below dismiss this dialog before doing anything else.
        ProgressDialogManager.getInstance().getDialog(activity);

        EmailLoginTask task = new EmailLoginTask(activity, appId, loginInfo.uid, new RequestCallback() {
            public void onLoaded(StringResult info) {
                ProgressDialogManager.getInstance().dismiss();

                ((PlatformEntry)tab).setExtra(info.value);

                pageHost.showPage(LoginSessionBuilder.build(activity, "hydra_email_register", ((PlatformEntry)tab).getServerUrl(), loginData, (PlatformEntry)tab));
            }

            @Override
            public void onSuccess(Object result) {
                onLoaded((StringResult) result);
            }

            @Override
            public void onError(int resultCode, ErrorInfo errInfo) {
                ProgressDialogManager.getInstance().dismiss();
                handleResult(errInfo);
            }
        });
        // The constructor only receives the uid; the uid, token and email are set here, just
        // before execute starts the request.
        task.setCredentials(loginInfo.uid, loginInfo.token, email).execute();
    }

    @Override
    public boolean allowsBack() {
        // Back is handled here by moving the page host back and returning true to report the press
        // as handled.
        pageHost.back();
        return true;
    }

    @Override
    public String getTrackName() {
        return null;
    }
}
