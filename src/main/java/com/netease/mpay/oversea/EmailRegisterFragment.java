/*
 * Builds and runs an email registration page: createView inflates the layout, refills the email
 * and password fields from values kept under the account and pwd keys, and wires clear icons, a
 * password visibility toggle and an optional privacy agreement check. The submit button validates
 * the input in a fixed order, stores the credentials, and asks for confirmation first when the
 * user store is not cross-platform. performLogin then starts a ModeLoginTask, either with the
 * current login's uid and token for the three binding action types or in default mode, and on
 * success navigates to the hydra_email_verify page for the same account. Back and close both
 * release the account store before leaving.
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

public class EmailRegisterFragment extends BaseFragment {
    /**
     * Keys shared by the prefill in createView and the putStored calls on submit, so a value saved
     * on one submit is what the fields show next time.
     */
    private static final String ACCOUNT_KEY = "account";
    private static final String PASSWORD_KEY = "pwd";


    /**
     * For non-bind actions it does what the back button does: releases the account store, goes
     * back and returns true; for bind actions it returns false and changes nothing.
     */
    @Override
    public boolean allowsBack() {
        if (!ActionType.isBindAction(loginData.webType)) {
            SdkContext.getUserStore().getAccountStore().release();
            pageHost.back();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Single entry into performLogin, used both by the confirm dialog and by the direct path.
     */
    private void doEmailLogin(String account, String password, boolean binding) {
        performLogin(account, password, binding);
    }

    /**
     * Returns null, so this page reports no track name.
     */
    @Override
    public String getTrackName() {
        return null;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ActionType action = loginData.webType;
        View layout = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_register, container, false);

        TextView backView = layout.findViewById(R.id.netease_mpay_oversea__back);
        backView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                SdkContext.getUserStore().getAccountStore().release();
                pageHost.back();
            }
        });

        // The back arrow is hidden for bind actions, matching allowsBack, which also refuses back
        // for them; close stays available.
        if(ActionType.isBindAction(loginData.webType)) {
            backView.setVisibility(View.GONE);
        }

        TextView closeView = layout.findViewById(R.id.netease_mpay_oversea__close);
        closeView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // Close releases the account store, finishes with the tab's server URL, then
                // reports cancellation through the tab config's onCancel.
                SdkContext.getUserStore().getAccountStore().release();
                pageHost.finish(((PlatformEntry) tab).getServerUrl());
                ((PlatformEntry) tab).getConfig().onCancel();
            }
        });

        TextView titleView = layout.findViewById(R.id.netease_mpay_oversea__title);
        titleView.setText(pageParam.getTitle());

        final EditText emailEditText = layout.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        emailEditText.setText(getString(ACCOUNT_KEY));
        // Registers the field in the inherited editTexts list.
        editTexts.add(emailEditText);
        final ImageView clearView = layout.findViewById(R.id.netease_mpay_oversea__email_delete);
        clearView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                emailEditText.setText("");
            }
        });
        clearView.setVisibility(View.GONE);
        // The watcher toggles the clear icon: it is visible when the field holds at least one
        // character and gone when the field is empty.
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final int length = editable.length();
                // Typing "a" gives length 1 and shows the icon; deleting it gives length 0 and
                // hides it again.
                if (length > 0) {
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    clearView.setVisibility(View.GONE);
                }
            }
        });

        final EditText passwordEditText = layout.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text);
        passwordEditText.setText(getString(PASSWORD_KEY));
        editTexts.add(passwordEditText);

        // Same clear-icon pattern as the email field, applied to the password field.
        final ImageView clearView2 = layout.findViewById(R.id.netease_mpay_oversea__password_delete);
        clearView2.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                passwordEditText.setText("");
            }
        });
        clearView2.setVisibility(View.GONE);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final int length = editable.length();
                if (length > 0) {
                    clearView2.setVisibility(View.VISIBLE);
                } else {
                    clearView2.setVisibility(View.GONE);
                }
            }
        });

        final ToggleButton checkBox = layout.findViewById(R.id.netease_mpay_oversea__password_eye);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password as plain text through
                // HideReturnsTransformationMethod; unchecked masks it again.
                if (b) {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        final ToggleButton checkBox2 = layout.findViewById(R.id.netease_mpay_oversea__policy_check);
        final boolean checkPolicy;
        final TextView policyText = layout.findViewById(R.id.netease_mpay_oversea__policy_text);

        // An empty privacy text hides both policy views with INVISIBLE, which keeps their layout
        // space, and turns off the agreement check on submit.
        if (TextUtils.isEmpty(SdkContext.getUserStore().getPrivacyContent())) {
            policyText.setVisibility(View.INVISIBLE);
            checkBox2.setVisibility(View.INVISIBLE);
            checkPolicy = false;
        } else {
            // Toggling the box only plays a sound; its state is read on submit through isChecked.
            checkBox2.setOnCheckedChangeListener((compoundButton, b) -> { PluginHelper.playSound2(1); });
            setRichText(policyText, SdkContext.getUserStore().getPrivacyContent(), ColorReplacements.create(activity), R.color.netease_mpay_oversea__login_email_privacy);
            checkPolicy = true;
        }

        Button loginButton = layout.findViewById(R.id.netease_mpay_oversea__positive_button);
        loginButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                final String email = emailEditText.getText().toString().trim();
                final String pwd = passwordEditText.getText().toString().trim();

                // Checks run in this order and stop at the first failure with a toast: empty
                // email, empty password, email format, PasswordValidator, length, then policy
                // agreement.
                if (TextUtils.isEmpty(email)) {
                    EmailRegisterFragment.this.showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_setting_hint));
                    return;
                } else if (TextUtils.isEmpty(pwd)) {
                    EmailRegisterFragment.this.showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__set_password));
                    return;
                }

                if (!SdkUtils.isValidEmail(email)) {
                    EmailRegisterFragment.this.showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
                    return;
                }

                if (!PasswordValidator.isValid(pwd)) {
                    EmailRegisterFragment.this.showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                    return;
                }

                // Length is checked after PasswordValidator. A 5-character password that passes
                // the validator gets the length toast, while one that fails it gets the format
                // toast first. Lengths from 6 to 16 inclusive pass.
                if (pwd.length() < 6 || pwd.length() > 16) {
                    EmailRegisterFragment.this.showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                    return;
                }

                // The toast names both agreements from the channel's agreementLink; a missing pair
                // or missing link puts an empty string in its place.
                if (checkPolicy && !checkBox2.isChecked()) {
                    final ChannelConfig.AccountEntry config = SdkContext.getUserStore().getChannelConfig(((PlatformEntry) tab).getChannel());
                    EndpointPair link = config.agreementLink;
                    AgreementLink linkA = link != null ? link.primary : null;
                    AgreementLink linkB = link != null ? link.secondary : null;
                    final String textA = linkA != null ? linkA.name : "";
                    final String textB = linkB != null ? linkB.name : "";
                    EmailRegisterFragment.this.showToast(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__hydra_email_policy_error, textA, textB));
                    return;
                }

                // The credentials are stored and set on the tab before the cross-platform dialog,
                // so they stay set even if the user cancels that dialog.
                putStored(ACCOUNT_KEY, email);
                putStored(PASSWORD_KEY, pwd);
                ((PlatformEntry) tab).setCredentials(email, pwd);
                // binding is true only for BIND_USER, API_BIND and QUICK_LOGIN_BIND; it decides
                // how performLogin authenticates the task.
                final boolean binding = loginData.webType == ActionType.BIND_USER || loginData.webType == ActionType.API_BIND || loginData.webType == ActionType.QUICK_LOGIN_BIND;

                // When the user store is not cross-platform, login waits until the user confirms a
                // hint dialog; cancel closes the dialog without starting login.
                if(!SdkContext.getUserStore().isPlatformCross()){
                    final String confirmText = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
                    final String cancalText = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
                    String contentText = PluginHelper.getString(activity, R.string.netease_mpay_oversea__email_register_data_not_crossplatorm_hint);
                    ConfirmDialog.DialogBuilder.create(activity, contentText, confirmText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doEmailLogin(email, pwd, binding);
                        }
                    }, cancalText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                } else {
                    doEmailLogin(email, pwd, binding);
                }
            }
        });
        return layout;
    }

    /**
     * Both branches show the shared progress dialog and dismiss it on success or error. Errors go
     * to handleResult, and on success a hydra_email_verify session is built for the same account
     * and action type.
     */
    private void performLogin(String account, String password, boolean binding) {
        if (binding) {
            final AccountInfoRequest accountInfoRequest = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId());
            final LoginInfo local = accountInfoRequest.getLoginStore().getCurrentLogin();
            // With no current login the method returns silently, before any progress dialog is
            // shown.
            if (local == null) {
                return;
            }

            ProgressDialogManager.getInstance().getDialog(activity);
            // onSuccess casts its result to StringResult, so any other result type would throw
            // ClassCastException there.
            ModeLoginTask task = new ModeLoginTask(activity, account, loginData.webType, false, new RequestCallback() {
                @Override
                public void onSuccess(Object loginInfo) {
                    handleSuccess((StringResult) loginInfo);
                }

                @Override
                public void onError(int code, ErrorInfo result) {
                    ProgressDialogManager.getInstance().dismiss();
                    EmailRegisterFragment.this.handleResult(result);
                }

                public void handleSuccess(StringResult loginInfo) {
                    ProgressDialogManager.getInstance().dismiss();
                    LoginViewModel model = LoginSessionBuilder.build(activity, "hydra_email_verify", ((PlatformEntry) tab).getServerUrl(), new TransmissionData.LoginData(loginData.webType, account, loginData.getCallback()), (PlatformEntry)tab);
                    pageHost.navigate(model);
                }
            });
            // The binding task runs with the uid and token of the current login.
            task.withCredentials(local.uid, local.token).execute();
        } else {
            ProgressDialogManager.getInstance().getDialog(activity);
            ModeLoginTask task = new ModeLoginTask(activity, account, loginData.webType, false, new RequestCallback() {
                public void handleSuccess(StringResult loginInfo) {
                    ProgressDialogManager.getInstance().dismiss();
                    LoginViewModel model = LoginSessionBuilder.build(activity, "hydra_email_verify", ((PlatformEntry) tab).getServerUrl(), new TransmissionData.LoginData(loginData.webType, account, loginData.getCallback()), (PlatformEntry)tab);
                    pageHost.navigate(model);
                }

                @Override
                public void onSuccess(Object loginInfo) {
                    handleSuccess((StringResult) loginInfo);
                }

                @Override
                public void onError(int code, ErrorInfo result) {
                    ProgressDialogManager.getInstance().dismiss();
                    EmailRegisterFragment.this.handleResult(result);
                }
            });
            // The non-binding task runs in default mode with no existing credentials.
            task.useDefaultMode().execute();
        }
    }
}
