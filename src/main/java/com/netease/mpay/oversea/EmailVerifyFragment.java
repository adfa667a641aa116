/*
 * Runs an email verification-code page: it shows the address the code was sent to, takes the typed
 * code, and resends or submits it through network tasks. createView reads the page name and the
 * login web type to choose masking, the button label and the request mode. It wires every button
 * and starts a 60-second resend countdown at once. The countdown timer and resend button are
 * shared fields: each successful resend restarts the countdown, and each successful submit cancels
 * it. A successful submit on the password-reset page opens a new-password page; on other pages it
 * finishes the host and reports success to the config listener.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.os.CountDownTimer;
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

public class EmailVerifyFragment extends BaseFragment {
    /**
     * COUNTDOWN_MILLIS is 60 * 1000 = 60000 ms, and each one-second tick shows the whole seconds
     * left; for example, 45000 ms remaining displays as "45s".
     */
    private static final long TICK_MILLIS = 1000L;
    private static final long COUNTDOWN_MILLIS = 60 * TICK_MILLIS;

    /**
     * Kept so cancelCountdown can stop the running timer; every startCountdown call assigns a new
     * timer here.
     */
    private CountDownTimer countDownTimer;
    /**
     * Assigned in createView before the first startCountdown; the timer callbacks still null-check
     * it before touching the button.
     */
    private TextView resendButton;

    /**
     * Always goes back and returns true; only when the page name is empty does it also tell the
     * config listener the flow was cancelled.
     */
    @Override
    public boolean allowsBack() {
        pageHost.back();
        if (TextUtils.isEmpty(pageParam.pageName)) {
            ((PlatformEntry) tab).getConfig().onCancel();
        }
        return true;
    }

    /**
     * Returns null, so this page gives no tracking name.
     */
    @Override
    public String getTrackName() {
        return null;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The password-reset page name switches send and submit to their reset-page variants, and
        // the register page name shows the address unmasked; the bind flag comes from the login
        // web type.
        boolean isAltVerifyPage = pageParam.pageName.equals("hydra_email_password_reset");
        boolean isAltVerifyBind = ActionType.isBindAction(loginData.webType);
        boolean isEmailRegisterPage = pageParam.pageName.equals("hydra_email_register");

        final View rootView = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_verify, container, false);

        final TextView leftButton = rootView.findViewById(R.id.netease_mpay_oversea__back);
        final TextView rightButton = rootView.findViewById(R.id.netease_mpay_oversea__close);
        final TextView title = rootView.findViewById(R.id.netease_mpay_oversea__title);

        leftButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                pageHost.back();
            }
        });
        leftButton.setVisibility(View.VISIBLE);
        // Close finishes the host with the entry's server URL first, then reports cancellation to
        // the config listener; back, above, only goes back.
        rightButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                pageHost.finish(((PlatformEntry) tab).getServerUrl());
                ((PlatformEntry) tab).getConfig().onCancel();
            }
        });
        title.setText(pageParam.getTitle());

        TextView tvMsg = rootView.findViewById(R.id.netease_mpay_oversea__hydra_email_verify_message);
        // The entry's app id supplies the address that is shown here and passed to both resend and
        // submit.
        String userEmail = ((PlatformEntry) tab).getAppId();
        // Register pages show the address as it is; every other page shows it after
        // SdkUtils.maskEmail.
        String maskedEmail = isEmailRegisterPage ? userEmail : SdkUtils.maskEmail(userEmail);
        String sendEmailTips = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__safe_mail_send_code_tips, maskedEmail);
        // Holds one highlight colour, matching the single masked-address substring passed to
        // highlightText.
        int[] textColorList = new int[]{activity.getResources().getColor(R.color.netease_mpay_oversea__login_popup_text_highlight)};
        // If highlighting throws, the plain formatted tip is set instead, so the message still
        // shows.
        try {
            tvMsg.setText(PasswordValidator.highlightText(sendEmailTips, textColorList,
                    new String[]{maskedEmail}, null));
        } catch (Exception e) {
            e.printStackTrace();
            tvMsg.setText(sendEmailTips);
        }

        final EditText editCode = rootView.findViewById(R.id.netease_mpay_oversea__hydra_email_code);
        editTexts.add(editCode);

        final ImageView deleteButton = rootView.findViewById(R.id.netease_mpay_oversea__email_delete);
        deleteButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                editCode.setText("");
            }
        });
        // Hidden at first because the field starts empty; the watcher below shows it as soon as
        // text exists.
        deleteButton.setVisibility(View.GONE);

        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field has at least one character; for
                // example, typing "1" shows it and deleting that character hides it again.
                if (s.length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });

        // Stored in the field before startCountdown runs, because the timer disables the button
        // and rewrites its text.
        resendButton = rootView.findViewById(R.id.netease_mpay_oversea__code_retry);
        resendButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                requestVerifyCode(isAltVerifyPage, userEmail);
            }
        });
        // Starting the countdown here keeps resend disabled for the first 60 seconds after the
        // page is built.
        startCountdown();

        Button btLogin = rootView.findViewById(R.id.netease_mpay_oversea__positive_button);
        // Label precedence: a bind web type wins, then the password-reset page, and otherwise the
        // login label is used.
        if (isAltVerifyBind) {
            btLogin.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_verify_bind));
        } else if (isAltVerifyPage) {
            btLogin.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__verify_email));
        } else {
            btLogin.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__hydra_email_verify_login));
        }

        btLogin.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                final String s = editCode.getText().toString().trim();
                // The trimmed code must be 1 to 16 characters long. For example, "  1234 " is
                // submitted as "1234", while blank input or a 17-character code shows the
                // format-error toast and sends no request.
                if (!TextUtils.isEmpty(s) && s.length() <= 16) {
                    submitVerifyCodeWithFlags(userEmail, s, isAltVerifyBind, isAltVerifyPage);
                } else {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_code_format_error));
                }
            }
        });

        return rootView;
    }

    /**
     * Disables resend, then starts a fresh 60-second timer. Each tick writes the remaining seconds
     * in the countdown colour. On finish it clears pageParam.busy, re-enables the button, and
     * restores its normal colour and the resend label.
     */
    private void startCountdown() {
        if (resendButton != null) {
            resendButton.setEnabled(false);
        }
        countDownTimer = new CountDownTimer(COUNTDOWN_MILLIS, TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                String countdown = (millisUntilFinished / TICK_MILLIS) + "s";
                if (resendButton != null) {
                    resendButton.setTextColor(activity.getResources().getColor(R.color.netease_mpay_oversea__login_email_inputbox_countdown));
                    resendButton.setText(countdown);
                }
            }

            @Override
            public void onFinish() {
                if (resendButton != null) {
                    pageParam.busy = false;
                    resendButton.setEnabled(true);
                    resendButton.setTextColor(activity.getResources().getColor(R.color.netease_mpay_oversea__login_popup_edit));
                    resendButton.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__resend));
                }
            }
        }.start();
    }

    /**
     * Does nothing when no timer was ever created; otherwise it stops the timer and clears
     * pageParam.busy.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            pageParam.busy = false;
        }
    }

    private void requestVerifyCode(boolean isAltVerifyPage, String email) {
        sendCode(isAltVerifyPage, email);
    }

    private void submitVerifyCodeWithFlags(String email, String verifyCode, boolean isAltVerifyBind, boolean isAltVerifyPage) {
        submitVerifyCode(email, verifyCode, isAltVerifyPage);
    }

    /**
     * Shows the progress dialog and runs a ModeLoginTask for the address and web type. The reset
     * page passes true and useAlternateMode; other pages pass false and useDefaultMode. Both
     * variants dismiss the dialog, then either restart the countdown on success or hand the error
     * to handleResult.
     */
    private void sendCode(boolean isAltVerifyPage, final String userEmail) {
        if (isAltVerifyPage) {
            ProgressDialogManager.getInstance().getDialog(activity);
            (new ModeLoginTask(this.activity, userEmail, this.loginData.webType, true, new RequestCallback() {
                public void handleSuccess(StringResult loginInfo) {
                    ProgressDialogManager.getInstance().dismiss();
                    startCountdown();
                }

                @Override
                public void onSuccess(Object result) {
                    // The result is cast to StringResult, so the task must deliver that type or
                    // this throws.
                    handleSuccess((StringResult) result);
                }

                @Override
                public void onError(int type, ErrorInfo error) {
                    ProgressDialogManager.getInstance().dismiss();
                    EmailVerifyFragment.this.handleResult(error);
                }
            })).useAlternateMode().execute();

        } else {
            ProgressDialogManager.getInstance().getDialog(activity);
            (new ModeLoginTask(this.activity, userEmail, this.loginData.webType, false, new RequestCallback() {
                public void handleSuccess(StringResult loginInfo) {
                    ProgressDialogManager.getInstance().dismiss();
                    startCountdown();
                }

                @Override
                public void onSuccess(Object result) {
                    handleSuccess((StringResult) result);
                }

                @Override
                public void onError(int type, ErrorInfo error) {
                    ProgressDialogManager.getInstance().dismiss();
                    EmailVerifyFragment.this.handleResult(error);
                }
            })).useDefaultMode().execute();
        }
    }

    /**
     * Submits the code through an OrderRequestTask. Both branches dismiss the dialog and then
     * route errors to handleResult. On success they cancel the countdown first and then either
     * navigate to the new-password page or finish.
     */
    private void submitVerifyCode(final String email, final String verifyCode, boolean isAltVerifyPage) {
        if (isAltVerifyPage) {
            ProgressDialogManager.getInstance().getDialog(activity);
            (new OrderRequestTask(this.activity, email, verifyCode, this.loginData.webType, new RequestCallback() {
                public void handleSuccess(StringResult loginInfo) {
                    ProgressDialogManager.getInstance().dismiss();
                    cancelCountdown();
                    ((PlatformEntry) tab).setExtra(loginInfo.value);
                    // The returned value has just been stored as the entry's extra, and that same
                    // entry is passed to LoginSessionBuilder to build the
                    // "hydra_email_password_new" page.
                    LoginViewModel loginViewModel = LoginSessionBuilder.build(EmailVerifyFragment.this.activity, "hydra_email_password_new", ((PlatformEntry) EmailVerifyFragment.this.tab).getServerUrl(), EmailVerifyFragment.this.loginData, (PlatformEntry) tab);
                    pageHost.navigate(loginViewModel);
                }

                @Override
                public void onSuccess(Object result) {
                    handleSuccess((StringResult) result);
                }

                @Override
                public void onError(int type, ErrorInfo error) {
                    ProgressDialogManager.getInstance().dismiss();
                    EmailVerifyFragment.this.handleResult(error);
                }
            })).setDefaultMode().execute();

        } else {
            ProgressDialogManager.getInstance().getDialog(activity);
            // Read once, so the same value configures the task through setPlatform and is later
            // reported to onSuccess.
            final String appSecret = ((PlatformEntry) tab).getAppSecret();
            (new OrderRequestTask(this.activity, email, verifyCode, this.loginData.webType, new RequestCallback() {
                public void handleSuccess(StringResult loginInfo) {
                    ProgressDialogManager.getInstance().dismiss();
                    cancelCountdown();
                    // The host is finished before the listener hears of success, together with the
                    // address and the app secret.
                    pageHost.finish(((PlatformEntry) tab).getServerUrl());
                    ((PlatformEntry) tab).getConfig().onSuccess(email, appSecret, null);
                }

                @Override
                public void onSuccess(Object result) {
                    handleSuccess((StringResult) result);
                }

                @Override
                public void onError(int type, ErrorInfo error) {
                    ProgressDialogManager.getInstance().dismiss();
                    EmailVerifyFragment.this.handleResult(error);
                }
            })).setPlatform(appSecret).execute();
        }
    }
}
