/*
 * Reuses the security-mail input layout as a new-password form. It hides the resend control, masks
 * the input, and on confirm checks the password locally before sending it with the ticket that the
 * code step stored. A progress dialog covers the request. Success finishes the flow on the
 * "security_email" page, and failure shows the error message in a dialog while the user stays on
 * this page.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.widget.ConfirmDialog;

/**
 * The last step of the restore flow (123): a new password for the account of the security mail,
 * sent with the code step's ticket (UpdatePasswordTask, reset mode); then back to the
 * security-mail page.
 */
public class RestoreSetPasswordFragment extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_input, container, false);
        view.findViewById(R.id.netease_mpay_oversea__title_bar_back).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                pageHost.back();
            }
        });
        ((TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title)).setText(tab.text);
        ((TextView) view.findViewById(R.id.netease_mpay_oversea__tips)).setText(PluginHelper.getString(activity,
                R.string.netease_mpay_oversea__set_password));
        // The resend-code control of the shared layout belongs to the code step, so it is hidden
        // here.
        view.findViewById(R.id.netease_mpay_oversea__code_retry).setVisibility(View.GONE);
        final EditText input = view.findViewById(R.id.netease_mpay_oversea__security_input);
        // The password variation masks the characters as they are typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editTexts.add(input);
        view.findViewById(R.id.netease_mpay_oversea__positive_button).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                String password = input.getText().toString();
                // A password that PasswordValidator rejects is never sent; the user gets a toast
                // and stays on the page.
                if (!PasswordValidator.isValid(password)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_email_password_tips));
                    return;
                }
                // Both callback branches below dismiss this progress dialog, and a new branch has
                // to do the same.
                ProgressDialogManager.getInstance().getDialog(activity);
                // The ticket is read under SecurityInputCodeFragment.KEY_TICKET, the key where the
                // code step stored it after its request succeeded.
                new UpdatePasswordTask(activity, password, getString(SecurityInputCodeFragment.KEY_TICKET),
                        loginData.webType, new RequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        ProgressDialogManager.getInstance().dismiss();
                        // finish() with the page name leaves the flow on the security-mail page
                        // instead of stepping back through the code step.
                        pageHost.finish("security_email");
                    }

                    @Override
                    public void onError(int code, ErrorInfo error) {
                        ProgressDialogManager.getInstance().dismiss();
                        // A null error gives an empty message.
                        ConfirmDialog.DialogBuilder.message(activity, error == null ? "" : error.message).show();
                    }
                }).useResetMode().execute();
            }
        });
        return view;
    }

    @Override
    public boolean allowsBack() {
        // Back handling is handed to the page host, and its answer is returned.
        return pageHost.back();
    }

    @Override
    public String getTrackName() {
        return "restore_set_pwd";
    }
}
