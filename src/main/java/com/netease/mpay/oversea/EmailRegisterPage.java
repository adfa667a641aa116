/*
 * Shows the email registration form and checks the email, password and optional privacy agreement
 * before starting registration. Submitting saves the values and hands the credentials to the
 * current PlatformEntry tab. When data is not shared across platforms, a confirmation dialog comes
 * first. startRegister runs a ModeLoginTask behind a progress dialog, and on success navigates to
 * the "hydra_email_verify" page with the same web type, account and callback. Back navigation from
 * the title arrow or the system goes through goBack, which releases the account store and then
 * either returns to the previous page or ends the flow as a cancel.
 */
package com.netease.mpay.oversea;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ColorReplacements;
import com.netease.mpay.oversea.widget.ConfirmDialog;

public class EmailRegisterPage extends BaseFragment {
    /**
     * These keys are passed both to putStored on submit and to getString when the fields are
     * prefilled.
     */
    private static final String ACCOUNT_KEY = "account";
    private static final String PASSWORD_KEY = "pwd";

    /**
     * The account store is released before leaving on every exit path. The page steps back in the
     * host only when a previous tag exists, the parent key is not "loading" and the parent key is
     * an email entry. Otherwise the host finishes with the entry's server URL and the entry's
     * config is told the flow was cancelled. For example, with parent key "loading" the flow
     * always finishes and cancels, even when a previous tag is set.
     */
    private void goBack() {
        SdkContext.getUserStore().getAccountStore().release();
        if (!TextUtils.isEmpty(pageParam.previousTag) && !"loading".equals(tab.parentKey) && EntranceItem.isEmailEntry(tab.parentKey)) {
            pageHost.back();
        } else {
            pageHost.finish(((PlatformEntry) tab).getServerUrl());
            ((PlatformEntry) tab).getConfig().onCancel();
        }
    }

    /**
     * Always runs goBack and returns true, so system back takes the same path as the title-bar
     * arrow.
     */
    @Override
    public boolean allowsBack() {
        goBack();
        return true;
    }


    /**
     * emailBind only passes through to startRegister.
     */
    private void register(final String account, final String password, final boolean emailBind) {
        startRegister(account, password, emailBind);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_hydra_email_register, container, false);
        final ImageView backImg = (ImageView) view.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        backImg.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                goBack();
            }
        });
        // The arrow is hidden only when previousTag is null. An empty tag still shows it, but
        // goBack then treats the tag as absent and finishes the flow.
        backImg.setVisibility(pageParam.previousTag == null ? View.GONE : View.VISIBLE);
        TextView viewTitleText = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        viewTitleText.setText(pageParam.getTitle());

        TextView message = (TextView) view.findViewById(R.id.netease_mpay_oversea__message);
        // The message is shown only for the security-email-bind web type. It keeps its layout text
        // when the current login has no security email. Otherwise, including when no login is
        // stored, it shows the upgrade text followed by the set-password text.
        if (ActionType.SECURITY_EMAIL_BIND == loginData.webType) {
            LoginInfo loginInfo = new AccountInfoRequest(activity, this.appId).getLoginStore().getCurrentLogin();
            if (loginInfo != null && TextUtils.isEmpty(loginInfo.securityEmail)) {
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.VISIBLE);
                message.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__security_email_upgrade)
                        + PluginHelper.getString(activity, R.string.netease_mpay_oversea__security_email_upgrade_set_pw));
            }
        } else {
            message.setVisibility(View.GONE);
        }

        EditText emailText = (EditText) view.findViewById(R.id.netease_mpay_oversea__hydra_email_text);

        // Prefilled from the value last stored under ACCOUNT_KEY.
        emailText.setText(getString(ACCOUNT_KEY));
        editTexts.add(emailText);

        final ImageView emailDeleteImg = (ImageView) view.findViewById(R.id.netease_mpay_oversea__email_delete);
        emailDeleteImg.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                emailText.setText("");
            }
        });
        // The delete icon starts hidden even when the field was prefilled, because the watcher is
        // added after setText. It appears only once the text is edited.
        emailDeleteImg.setVisibility(View.GONE);
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The icon shows while the field has any text and hides when the field is empty.
                if (editable.length() > 0) {
                    emailDeleteImg.setVisibility(View.VISIBLE);
                } else {
                    emailDeleteImg.setVisibility(View.GONE);
                }
            }
        });

        final EditText passwordText = (EditText) view.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text);
        // Prefilled the same way as the email field. Its delete icon below is likewise hidden
        // until the first edit.
        passwordText.setText(getString(PASSWORD_KEY));
        editTexts.add(passwordText);

        final ImageView passwordDeleteImg = (ImageView) view.findViewById(R.id.netease_mpay_oversea__password_delete);
        passwordDeleteImg.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                passwordText.setText("");
            }
        });
        passwordDeleteImg.setVisibility(View.GONE);
        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    passwordDeleteImg.setVisibility(View.VISIBLE);
                } else {
                    passwordDeleteImg.setVisibility(View.GONE);
                }
            }
        });

        ToggleButton passwordEye = (ToggleButton) view.findViewById(R.id.netease_mpay_oversea__password_eye);
        passwordEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordText.getSelectionEnd();
                // Checked means the password is shown as plain text; unchecked masks it.
                passwordText.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                passwordText.setSelection(passwordText.getText().length());
            }
        });

        final ToggleButton policyCheck = (ToggleButton) view.findViewById(R.id.netease_mpay_oversea__policy_check);
        final TextView policy = (TextView) view.findViewById(R.id.netease_mpay_oversea__policy_text);
        // Final so the submit listener can read it. It is false when there is no privacy content.
        // The text and checkbox are then made INVISIBLE, which keeps their layout space, and the
        // agreement check at submit is skipped.
        final boolean hasPolicy;
        if (TextUtils.isEmpty(SdkContext.getUserStore().getPrivacyContent())) {
            policy.setVisibility(View.INVISIBLE);
            policyCheck.setVisibility(View.INVISIBLE);
            hasPolicy = false;
        } else {
            setRichText(policy, SdkContext.getUserStore().getPrivacyContent(), ColorReplacements.create(activity), R.color.netease_mpay_oversea__usercenter_email_privacy);
            // Toggling only plays a sound; the checked state is read at submit time.
            policyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PluginHelper.playSound2(1));
            hasPolicy = true;
        }

        Button positiveButton = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        positiveButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Both values are trimmed before every check, so "  abc123 " is validated and
                // stored as "abc123".
                final String account = emailText.getText().toString().trim();
                final String password = passwordText.getText().toString().trim();
                // The checks run in order, and the first one that fails shows its toast and stops:
                // empty email, empty password, email format, password rules, password length, then
                // the agreement.
                if (TextUtils.isEmpty(account)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_setting_hint));
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__set_password));
                    return;
                }
                if (!SdkUtils.isValidEmail(account)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
                    return;
                }
                if (!PasswordValidator.isValid(password)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                    return;
                }
                // Runs after PasswordValidator, so a password must pass both. A 5-character
                // password is rejected here, while a 6- or 16-character one passes.
                if (password.length() < 6 || password.length() > 16) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                    return;
                }
                if (hasPolicy && !policyCheck.isChecked()) {
                    // The toast names the channel's primary and secondary agreement links. An
                    // empty string stands in for a link, or for the whole pair, that is missing.
                    EndpointPair endpointPair = SdkContext.getUserStore().getChannelConfig(((PlatformEntry) tab).getChannel()).agreementLink;
                    AgreementLink primaryLink = endpointPair != null ? endpointPair.primary : null;
                    AgreementLink secondaryLink = endpointPair != null ? endpointPair.secondary : null;
                    String primary = primaryLink != null ? primaryLink.name : "";
                    String secondary = secondaryLink != null ? secondaryLink.name : "";
                    showToast(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__hydra_email_policy_error, primary, secondary));
                    return;
                }

                // Saved only after every check passes, under the keys createView reads to prefill
                // the fields.
                putStored(ACCOUNT_KEY, account);
                putStored(PASSWORD_KEY, password);
                ((PlatformEntry) tab).setCredentials(account, password);

                // True only for the BIND_USER, API_BIND and QUICK_LOGIN_BIND web types.
                final boolean emailBind = (loginData.webType == ActionType.BIND_USER
                        || loginData.webType == ActionType.API_BIND
                        || loginData.webType == ActionType.QUICK_LOGIN_BIND);
                // With cross-platform data, registration starts at once. Otherwise the user must
                // confirm the not-cross-platform hint; Cancel does nothing and leaves the form
                // filled.
                if (SdkContext.getUserStore().isPlatformCross()) {
                    register(account, password, emailBind);
                } else {
                    String confirmOk = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
                    String confirmCancel = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
                    String hint = PluginHelper.getString(activity, R.string.netease_mpay_oversea__email_register_data_not_crossplatorm_hint);
                    DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            register(account, password, emailBind);
                        }
                    };
                    DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    ConfirmDialog.DialogBuilder.create(activity, hint, confirmOk, positiveClickListener, confirmCancel, negativeClickListener).show();
                }
            }
        });
        return view;
    }

    /**
     * Obtains the shared progress dialog before the task runs. Both callback paths dismiss it.
     */
    private void startRegister(final String account, String password, final boolean emailBind) {
        ProgressDialogManager.getInstance().getDialog(activity);
        // The task receives the account and current web type; the password is not passed to it
        // here.
        ModeLoginTask task = new ModeLoginTask(
                activity,
                account,
                loginData.webType,
                false,
                new RequestCallback() {
                    public void onRegistered(StringResult result) {
                        ProgressDialogManager.getInstance().dismiss();
                        // The verify page gets a new LoginData carrying the same web type, the
                        // entered account and the original callback, so the final result still
                        // reaches the caller.
                        LoginViewModel viewModel = LoginSessionBuilder.build(activity, "hydra_email_verify",
                                ((PlatformEntry) tab).getServerUrl(),
                                new TransmissionData.LoginData(loginData.webType, account,
                                        loginData.getCallback()),
                                (PlatformEntry) tab);
                        pageHost.navigate(viewModel);
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // The payload must be a StringResult; any other type throws
                        // ClassCastException here.
                        onRegistered((StringResult) data);
                    }

                    @Override
                    public void onError(int code, ErrorInfo info) {
                        // The dialog is dismissed before handleResult reports the error, so the
                        // progress overlay never stays over the error handling.
                        ProgressDialogManager.getInstance().dismiss();
                        handleResult(info);
                    }
                });
        // useDefaultMode is applied before execute, so the task always runs in its default mode.
        task.useDefaultMode().execute();
    }

    @Override
    public String getTrackName() {
        // This page reports no track name.
        return null;
    }
}
