/*
 * Builds the page from its layout, with the title from pageParam and one password field. A
 * debounced tap checks the input with PasswordValidator and then runs the reset request while a
 * progress dialog shows. On success the tab stores the new password as its credentials before the
 * result page is opened, since that page logs in from them. On error the dialog closes and
 * handleResult deals with the error.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The new-password step of the e-mail login's password reset (hydra_email_password_new): the code
 * page (EmailVerifyFragment) kept the checked code's ticket on the tab; the new password is set with
 * it (UpdatePasswordTask, reset mode), and the result page, opened from here, logs in with the
 * address and the new password.
 */
public class EmailPasswordNewPage extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.netease_mpay_oversea__hydra_email_password_new, container, false);
        ((TextView) root.findViewById(R.id.netease_mpay_oversea__title)).setText(pageParam.getTitle());
        final EditText passwordText = root.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text);
        editTexts.add(passwordText);
        root.findViewById(R.id.netease_mpay_oversea__positive_button).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                String password = passwordText.getText().toString();
                // An invalid password stops here with a tip, and no request is sent.
                if (!PasswordValidator.isValid(password)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_email_password_tips));
                    return;
                }
                setPassword(password);
            }
        });
        return root;
    }

    private void setPassword(final String password) {
        // Shown before the request starts; both outcomes dismiss it before doing anything else.
        ProgressDialogManager.getInstance().getDialog(activity);
        // getExtra supplies the ticket kept by the code page, and useResetMode is set on the task
        // before execute starts it.
        new UpdatePasswordTask(activity, password, ((PlatformEntry) tab).getExtra(), loginData.webType, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialogManager.getInstance().dismiss();
                ((PlatformEntry) tab).setCredentials(((PlatformEntry) tab).getAppId(), password);
                pageHost.navigate(LoginSessionBuilder.build(activity, "hydra_email_result", ((PlatformEntry) tab).getServerUrl(), loginData, (PlatformEntry) tab));
            }

            @Override
            public void onError(int code, ErrorInfo error) {
                ProgressDialogManager.getInstance().dismiss();
                handleResult(error);
            }
        }).useResetMode().execute();
    }

    @Override
    public boolean allowsBack() {
        // Back always returns to the previous page through pageHost and reports the key as
        // handled.
        pageHost.back();
        return true;
    }

    @Override
    public String getTrackName() {
        return null;
    }
}
