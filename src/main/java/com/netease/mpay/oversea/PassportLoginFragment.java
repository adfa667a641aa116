/*
 * Shows the passport account-and-password login page and handles its outcomes. createView inflates
 * the layout and creates a LoginResultHandler. bindHeader then chooses the title or logo and hands
 * off to bindForm, which wires the input fields, the login button, the register and reset links
 * and the policy text. A valid login sends a PlatformLoginInfo with the encoded password through
 * the inherited presenter, while register and reset navigate to a loading page through pageHost.
 * Closing or going back first continues or finishes the session, then reports failure code 10010.
 * onClientReceive reacts to login results only while the page is paused.
 */
package com.netease.mpay.oversea;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WebVerifyPage;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.widget.ColorReplacements;
import com.netease.mpay.oversea.widget.NtSdkTagParser;
import com.netease.ntunisdk.ngplugin.proxy.PluginActivityProxy;

public class PassportLoginFragment extends BaseFragment {

    /**
     * Set in createView before the views are bound, so each new view gets a new handler.
     */
    private LoginResultHandler loginPresenter;

    /**
     * Wires the close button and the title area, then calls bindForm, so createView needs only
     * this one call to bind the whole page.
     */
    private void bindHeader(ViewGroup root) {
        View closeBtn = root.findViewById(R.id.netease_mpay_oversea__close);
        if (closeBtn != null) {
            // Closing reports a connect error, the same path the back key takes in allowsBack.
            closeBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View view) {
                    reportConnectError();
                }
            });
        }

        TextView titleView = root.findViewById(R.id.netease_mpay_oversea__title);
        ImageView logoImg = root.findViewById(R.id.netease_mpay_oversea__title_logo);
        LoginPlatform passportPlatform = LoginPlatform.NT_PASSPORT;

        // Checks run in order: the Longyi variant, then Enyi, then the stellar setting. The first
        // match shows its logo and hides the text title; when none match, only the text title
        // shows.
        if (passportPlatform.isLongyiPassport()) {
            titleView.setVisibility(View.GONE);
            logoImg.setImageResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_longe));
            logoImg.setVisibility(View.VISIBLE);
        } else if (passportPlatform.isEnyiPassport()) {
            titleView.setVisibility(View.GONE);
            logoImg.setImageResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_envoy));
            logoImg.setVisibility(View.VISIBLE);
        } else if(SdkContext.getSettings().isStellarEnabled()){
            titleView.setVisibility(View.GONE);
            logoImg.setImageResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_logo_stellar));
            logoImg.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            logoImg.setVisibility(View.GONE);
        }

        bindForm(root);
    }

    private void bindForm(ViewGroup root) {
        root.requestFocus(); /* stop editor auto focus */

        final LinearLayout etEmailWrapper = root.findViewById(R.id.netease_mpay_oversea__passport_email);
        final EditText etEmail = root.findViewById(R.id.netease_mpay_oversea__passport_email_text);
        etEmail.clearFocus();
        // Swaps the wrapper's background between the pressed and normal input box drawables as
        // focus changes. The null check lets a layout without the wrapper still bind.
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(etEmailWrapper != null) {
                    etEmailWrapper.setBackgroundResource(
                                    hasFocus ?
                                            PluginHelper.getResourceIdByType("netease_mpay_oversea__login_inputbox_pressed", "drawable")
                                            :
                                            PluginHelper.getResourceIdByType("netease_mpay_oversea__login_inputbox", "drawable")
                    );
                }
            }
        });
        // Registered with the base class's editTexts list, as the password field is below.
        editTexts.add(etEmail);

        final ImageView emailDelete = root.findViewById(R.id.netease_mpay_oversea__email_delete);
        emailDelete.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                etEmail.setText("");
            }
        });
        // The clear icon starts hidden. After edits it shows for any text and becomes INVISIBLE,
        // keeping its space, when the field is empty; the password icon uses GONE instead.
        emailDelete.setVisibility(View.GONE);
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    emailDelete.setVisibility(View.VISIBLE);
                } else {
                    emailDelete.setVisibility(View.INVISIBLE);
                }
            }
        });

        final LinearLayout etPasswordWrapper = root.findViewById(R.id.netease_mpay_oversea__passport_password);
        final EditText etPassword = root.findViewById(R.id.netease_mpay_oversea__passport_password_text);
        etPassword.clearFocus();
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(etPasswordWrapper != null) {
                    etPasswordWrapper.setBackgroundResource(
                                    hasFocus ?
                                            PluginHelper.getResourceIdByType("netease_mpay_oversea__login_inputbox_pressed", "drawable")
                                            :
                                            PluginHelper.getResourceIdByType("netease_mpay_oversea__login_inputbox", "drawable")
                    );
                }
            }
        });
        editTexts.add(etPassword);


        final ImageView pwdDelete = root.findViewById(R.id.netease_mpay_oversea__password_delete);
        pwdDelete.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                etPassword.setText("");
            }
        });
        pwdDelete.setVisibility(View.GONE);

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    pwdDelete.setVisibility(View.VISIBLE);
                } else {
                    pwdDelete.setVisibility(View.GONE);
                }
            }
        });


        final ToggleButton pwdEye = root.findViewById(R.id.netease_mpay_oversea__password_eye);
        // Checked shows the password as plain text, and unchecked masks it again.
        pwdEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                etPassword.setTransformationMethod(
                        isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()
                );
                // set cursor location to as end
                etPassword.setSelection(etPassword.getText().length());
            }
        });

        Button loginBtn = root.findViewById(R.id.netease_mpay_oversea__positive_button);
        LoginPlatform passportPlatform = LoginPlatform.NT_PASSPORT;
        // Uses the same variant order as the header but with no stellar branch, so any other case
        // gets the plain passport button.
        if (passportPlatform.isLongyiPassport()) {
            loginBtn.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_longe_btn));
        } else if (passportPlatform.isEnyiPassport()) {
            loginBtn.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_envoy_btn));
        } else {
            loginBtn.setBackgroundResource(PluginHelper.getResourceId(R.drawable.netease_mpay_oversea__login_passport_btn));
        }

        loginBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // Both fields are trimmed, so input of only spaces counts as empty. Checks run
                // account first, then password presence, then PasswordValidator. A password that
                // fails validation shows the account error string, and only input passing all
                // three checks is sent.
                String account = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__passport_account_error));
                } else if (TextUtils.isEmpty(password)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__passport_pwd_error));
                } else if (!PasswordValidator.isValid(password)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__passport_account_error));
                } else {
                    // The password goes out through PasswordValidator.encode, never as the typed
                    // text.
                    presenter.send(new PlatformLoginInfo(account, PasswordValidator.encode(password), LoginPlatform.NT_PASSPORT));
                }
                //login with account and password
            }
        });

        TextView registerBtn = root.findViewById(R.id.netease_mpay_oversea__passport_register);
        registerBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                openRegister();
            }
        });
        TextView resetBtn = (TextView) root.findViewById(R.id.netease_mpay_oversea__passport_password_reset);
        resetBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                openPasswordReset();
            }
        });

        // Only the secondary entry of the passport channel's agreement pair is used. A missing
        // pair, link or name leaves linkText empty.
        EndpointPair endpointPair = SdkContext.getUserStore().getChannelConfig(LoginPlatform.NT_PASSPORT).agreementLink;
        AgreementLink link = null;
        if (endpointPair != null) {
            link = endpointPair.secondary;
        }
        String linkText = link != null && !TextUtils.isEmpty(link.name) ? link.name : "";

        TextView tvPolicy = root.findViewById(R.id.netease_mpay_oversea__policy_text);
        // Rich privacy content wins when privacy is enabled and the content is non-empty;
        // otherwise the single agreement link text is shown.
        if (SdkContext.getUserStore().isPrivacyEnabled() && !TextUtils.isEmpty(SdkContext.getUserStore().getPrivacyContent())) {
            setupPolicyLinks(tvPolicy);
        } else {
            setupPolicyText(link, linkText, tvPolicy);
        }
    }

    /**
     * Reads the current tab's server URL. When it is empty, dialogs are off for this login, or it
     * equals "single_login", a new finished login model is shown; otherwise pageHost finishes with
     * that value.
     */
    private void continueSession() {
        String session = ((PlatformEntry) tab).getServerUrl();
        if (TextUtils.isEmpty(session)
                || !this.loginData.dialogEnabled
                || session.equals("single_login")) {
            //重新创建一个空的页面loginModel或继续使用单loginModel
            LoginViewModel loginPageModel = LoginViewModel.newLoginModel(this.loginData);
            loginPageModel.setFinished(true);
            this.pageHost.navigate(loginPageModel);
        } else {
            this.pageHost.finish(session);
        }
    }

    /* 用户取消后报连接服务器错误 */
    private void reportConnectError() {
        // The page navigates or finishes first. Then the tab's config gets onFailed with code
        // 10010 and a message formatted with the passport title.
        continueSession();

        String host = LoginAvailability.getNtPassportTitle(activity);
        String message = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_connect_err, host);
        ((PlatformEntry) tab).getConfig().onFailed(10010, message);
    }

    private void openRegister() {
        // Opens a loading page whose login type is NT_PASSPORT_WEB with tag 1. openPasswordReset
        // builds the same page with tag 2, which is the only difference between the two.
        LoginViewModel model = LoginPageFactory.createViewModel(
                "loading",
                new TransmissionData.LoginData(
                        loginData.webType, loginData.account, loginData.getCallback()
                ).setLoginType(LoginPlatform.NT_PASSPORT_WEB.setTag(1)),
                ((PlatformEntry) tab).getConfig()
        );
        //传递绑定的SessionKey给下一个page
        try {
            PlatformEntry loginConfig = (PlatformEntry) model.getConfig();
            // The session key is carried over only for bind-like flows. Any failure, including a
            // config that is not a PlatformEntry, is ignored and the page still opens.
            if (ActionType.isBindLike(loginData.webType)) {
                loginConfig.setExtra(((PlatformEntry) this.tab).getExtra());
            }
        } catch (Throwable ignored) {
        }
        this.pageHost.navigate(model);
    }

    private void openPasswordReset() {
        LoginViewModel model = LoginPageFactory.createViewModel(
                "loading",
                new TransmissionData.LoginData(
                        loginData.webType, loginData.account, loginData.getCallback()
                ).setLoginType(LoginPlatform.NT_PASSPORT_WEB.setTag(2)),
                ((PlatformEntry) tab).getConfig()
        );
        //传递绑定的SessionKey给下一个page
        try {
            PlatformEntry loginConfig = (PlatformEntry) model.getConfig();
            // Same carry-over as in openRegister: only bind-like flows get the session extra, and
            // any failure is swallowed.
            if (ActionType.isBindLike(loginData.webType)) {
                loginConfig.setExtra(((PlatformEntry) this.tab).getExtra());
            }
        } catch (Throwable ignored) {
        }
        this.pageHost.navigate(model);
    }

    @Override
    public boolean matches(Object key, BaseResult result) {
        // The key must be a ClientEvent; anything else throws ClassCastException at the cast.
        return onClientReceive((ClientEvent) key, result);
    }

    @Override
    public boolean allowsBack() {
        // Back reports the same connect error as the close button and then returns true.
        reportConnectError();
        return true;
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false, so the view is returned without being added to viewGroup.
        ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.netease_mpay_oversea__passport_login, viewGroup, false);
        // Created before binding, so it exists before any listener set up by bindHeader can fire.
        this.loginPresenter = new LoginResultHandler(activity);
        bindHeader(root);
        return root;
    }


    @Override
    public String getTrackName() {
        return null;
    }

    /**
     * Parses the tagged privacy text into clickable spans. Protocol spans open through
     * ProtocolHelper; if that throws, a non-empty current URL opens in WebVerifyPage instead.
     * Outer links open their content URL. Any parse error falls back to the raw text.
     */
    private void setupPolicyLinks(TextView tvPolicy) {
        String policyText = SdkContext.getUserStore().getPrivacyContent();
        try{
            NtSdkTagParser.RichTextView richTextView = new NtSdkTagParser.RichTextView(tvPolicy, new NtSdkTagParser.OnInnerSpanClickListener() {
                @Override
                public void onOpenProtocol(String content, String current, String jsonEncoded) {
                    OverseaTracker.getInstance().logViewClicked(activity, "agreement");
                    try {
                        // ProtocolHelper receives the origin activity rather than the proxy when
                        // the page runs inside PluginActivityProxy.
                        if (activity instanceof PluginActivityProxy) {
                            ProtocolHelper.getInstance().showProtocol2(((PluginActivityProxy) activity).getOriginActivity(), "", current ,jsonEncoded);
                        } else {
                            ProtocolHelper.getInstance().showProtocol2(activity, "", current,jsonEncoded);
                        }
                    } catch (Throwable t) {
                        if (!TextUtils.isEmpty(current)) {
                            WebVerifyPage.launch(activity, new TransmissionData.VerifyWebData(current, loginData.webType, null));
                        }
                    }
                }

                @Override
                public boolean onOutLinkClicked(String content, String current, String jsonEncoded) {
                    OverseaTracker.getInstance().logViewClicked(activity, "neteasegames_login_policy");

                    if (!TextUtils.isEmpty(content)) {
                        WebVerifyPage.launch(activity, new TransmissionData.VerifyWebData(content, loginData.webType, null));
                    }
                    // Returns true even when content is empty and nothing opens.
                    return true;
                }

            });

            NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(policyText), ColorReplacements.create(activity), richTextView);
        } catch (Exception e) {
            // fallback when parse error occurs
            e.printStackTrace();
            tvPolicy.setText(policyText);
        }
    }

    /**
     * An empty linkText hides the view with INVISIBLE, keeping its space. Otherwise the formatted
     * policy string gets linkText colored with the highlight color and made clickable.
     */
    private void setupPolicyText(AgreementLink link,String linkText,TextView tvPolicy) {
        if (TextUtils.isEmpty(linkText)) {
            tvPolicy.setVisibility(View.INVISIBLE);
        } else {
            String policy = PluginHelper.getFormattedString(
                    activity, R.string.netease_mpay_oversea__passport_policy, linkText
            );
            int[] spanColors = {activity.getResources().getColor(R.color.netease_mpay_oversea__login_privacy_highlight)};
            try {
                ClickableLinkSpan linkSpan = new ClickableLinkSpan() {
                    @Override
                    public void onLinkClick(View view) {
                        // Clicks do nothing when the link or its URL is missing.
                        if (link != null && !TextUtils.isEmpty(link.value)) {
                            WebVerifyPage.launch(activity, new TransmissionData.VerifyWebData(link.value, loginData.webType, null));
                        }
                    }
                };
                SpannableString spannable = PasswordValidator.highlightText(
                        policy,
                        spanColors,
                        new String[]{linkText},
                        new ClickableSpan[]{linkSpan}
                );
                // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent
                // highlight stops the tapped span from being painted with a selection color.
                tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                tvPolicy.setHighlightColor(Color.TRANSPARENT);
                tvPolicy.setText(spannable);
            } catch (Exception e) {
                //fallback while error;
                e.printStackTrace();
                // If highlighting throws, the plain formatted policy text still shows.
                tvPolicy.setText(policy);
            }
        }
    }

    /**
     * Acts only while paused and only on LoginResult2. A failed result shows its error message as
     * a toast and returns true, even if reading the message throws. A success returns false, first
     * continuing the session for bind-like flows. Every other case returns false.
     */
    @Override
    public boolean onClientReceive(ClientEvent defaultEvent, BaseResult response) {
        if (paused) {
            if (response instanceof LoginResult2) {
                if (!((LoginResult2) response).isSuccess()) {

                    try {
                        ErrorInfo error = ((LoginResult2) response).getError();
                        Logger2.log("Event:onReceive: toast:" + error.message);
                        showToast(error.message);
                    } catch (Exception e) {
                    }
                    return true;
                } else {
                    if (ActionType.isBindLike(this.loginData.webType)) {
                        this.continueSession();
                    }
                    return false;
                }
            }
        }
        return false;
    }
}
