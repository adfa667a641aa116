/*
 * Email-and-password login page: it builds the form, validates input on submit, stores the
 * credentials on the PlatformEntry tab, and sends an NT_EMAIL PlatformLoginInfo through the
 * presenter. Results come back through matches and onClientReceive: success finishes the page with
 * the entry's server URL, and failure shows the error message. Leaving by the back key or the
 * title-bar arrow goes through reportEmailUnavailable, which navigates or finishes and then
 * reports failure code 10006 to the entry's config. The register and password-reset links navigate
 * to sessions built for the same server URL and entry.
 */
package com.netease.mpay.oversea;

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

import com.netease.mpay.oversea.widget.ConfirmDialog;

public class EmailLoginFragment extends BaseFragment {
    private void loginEmail(String str, String str2) {
        submitEmailLogin(str, str2);
    }

    private void submitEmailLogin(String str, String str2) {
        // Email, password and the NT_EMAIL platform travel as one PlatformLoginInfo; the reply
        // arrives later in onClientReceive.
        presenter.send(new PlatformLoginInfo(str, str2, LoginPlatform.NT_EMAIL));
    }
    
    /**
     * Navigation happens first. With no server URL the page returns to a fresh login model for the
     * same loginData; otherwise it finishes with that URL. The failure is then reported with code
     * 10006 and a connect-error message naming the email account.
     */
    private void reportEmailUnavailable() {
    	String str = ((PlatformEntry)tab).getServerUrl();
    	if (TextUtils.isEmpty(str)) {
    		pageHost.navigate(LoginViewModel.newLoginModel(loginData));
        } else {
        	pageHost.finish(str);
        }
        String account = PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_account);
        String s = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, account);
        ((PlatformEntry)tab).getConfig().onFailed(10006, s);
    }

    @Override
    public boolean allowsBack() {
    	// Leaving this page always counts as a failed email login before back is allowed.
    	reportEmailUnavailable();
        return true;
    }

    @Override
    public boolean matches(Object obj, BaseResult event) {
        // obj must be a ClientEvent, because it is cast before delegating.
        return onClientReceive((ClientEvent) obj, event);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        activity.getWindow().setSoftInputMode(35);
        View inflate = layoutInflater.inflate(
                R.layout.netease_mpay_oversea__uc_hydra_email, viewGroup, false);
        ImageView back = (ImageView) inflate.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        back.setOnClickListener(new UiUtils.DebouncedClickListener() {
            public void onDebouncedClick(View view) {
                reportEmailUnavailable();
            }
        });
        // The back arrow appears only when there is a previous page tag to return to.
        back.setVisibility(pageParam.previousTag == null ? 8 : 0);

        TextView titleText = (TextView) inflate.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        titleText.setText(pageParam.getTitle());


        final EditText emailText = (EditText) inflate.findViewById(R.id.netease_mpay_oversea__hydra_email_text);
        // Each field is added to the inherited editTexts list as it is created.
        editTexts.add(emailText);

        final ImageView emailDelete = (ImageView) inflate.findViewById(R.id.netease_mpay_oversea__email_delete);
        emailDelete.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View e) {
                emailText.setText("");
            }
        });
        // The clear icon starts hidden; the watcher below shows it whenever the field has at least
        // one character, and the password field follows the same pattern.
        emailDelete.setVisibility(View.GONE);

        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    emailDelete.setVisibility(View.VISIBLE);

                } else {
                    emailDelete.setVisibility(View.GONE);

                }
            }
        });


        final EditText passwordText = ((EditText) inflate.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text));
        editTexts.add(passwordText);

        final ImageView passwordDelete = (ImageView) inflate.findViewById(R.id.netease_mpay_oversea__password_delete);
        passwordDelete.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View e) {
                passwordText.setText("");
            }
        });
        passwordDelete.setVisibility(View.GONE);

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    passwordDelete.setVisibility(View.VISIBLE);

                } else {
                    passwordDelete.setVisibility(View.GONE);

                }
            }
        });

        ToggleButton showPassword = (ToggleButton) inflate.findViewById(R.id.netease_mpay_oversea__password_eye);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password in plain text and unchecked masks it; in both cases
                // the cursor is moved back to the end of the text.
                if(isChecked){

                    passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else{
                    passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                passwordText.setSelection(passwordText.getText().length());
            }
        });

        ((Button) inflate.findViewById(R.id.netease_mpay_oversea__positive_button)).setOnClickListener(new UiUtils.DebouncedClickListener() {
            public void onDebouncedClick(View action) {
                // Both values are trimmed, so leading and trailing spaces in a password are not
                // sent.
                String emailValue = emailText.getText().toString().trim();
                String stringValue = passwordText.getText().toString().trim();
                // Checks run in order, and only the first failure shows a toast: empty email,
                // empty password, email format, PasswordValidator, then length 6 to 16 inclusive.
                // For example, a 5-character password that passes PasswordValidator gets the
                // inherit-password error.
                if (TextUtils.isEmpty(emailValue)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
                } else if (TextUtils.isEmpty(stringValue)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_email_password_tips));
                } else if (!SdkUtils.isValidEmail(emailValue)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
                } else if (!PasswordValidator.isValid(stringValue)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_format_error));
                } else if (stringValue.length() < 6 || stringValue.length() > 16) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                } else {
                	// Submission happens only when tab is a PlatformEntry; otherwise the click has
                	// no effect. The credentials are stored on the entry before the login is sent.
                	if (tab instanceof PlatformEntry) {
	                	((PlatformEntry)tab).setCredentials(emailValue, stringValue);
	                	loginEmail(emailValue, stringValue);
                	}
                }
            }
        });
        ((TextView) inflate.findViewById(R.id.netease_mpay_oversea__hydra_email_register)).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // With passport enabled, registration is replaced by a confirm dialog showing the
                // upgrade hint, and no navigation happens.
                if (SdkContext.getUserStore().isPassportEnabled()) {
                    String string = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
                    String string1 = PluginHelper.getString(activity, R.string.netease_mpay_oversea__email_upgrade_passport_hint);
                    ConfirmDialog.DialogBuilder.create(activity, string1, string, null).show();
                    return;
                }
                pageHost.navigate(LoginSessionBuilder.build(activity, "hydra_email_register", ((PlatformEntry)tab).getServerUrl(), loginData, (PlatformEntry)tab));
            }
        });
        ((TextView) inflate.findViewById(R.id.netease_mpay_oversea__hydra_email_password_reset)).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                pageHost.navigate(LoginSessionBuilder.build(activity, "hydra_email_password_reset", ((PlatformEntry)tab).getServerUrl(), loginData, (PlatformEntry)tab));
            }
        });
        return inflate;
    }

    @Override
    public boolean onClientReceive(ClientEvent clientEvent, BaseResult event) {
        // Results are handled only while paused is true. Success finishes the page and still
        // returns false; failure shows the message and returns true. Other events return false.
        if (paused) {
            if (event instanceof LoginResult2) {
                LoginResult2 loginResult2 = (LoginResult2) event;
                if (loginResult2.isSuccess()) {
                	pageHost.finish(((PlatformEntry)tab).getServerUrl());
                } else {
                    showToast(loginResult2.getError().message);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getTrackName() {
        return null;
    }
}
