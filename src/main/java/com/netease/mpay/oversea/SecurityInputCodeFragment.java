/*
 * Shows the masked address the code was sent to and lets the user resend it. On confirm it checks
 * the code's length locally, then sends the code, the address and the current account's uid and
 * token. The ticket that comes back is stored under KEY_TICKET, where the set-password step reads
 * it, and SecurityFlowFactory picks the page to show next. A progress dialog covers the request
 * and is dismissed on both outcomes.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.widget.ConfirmDialog;

/**
 * The code step of the security-mail flows: the code sent to the address of the mail step
 * (FallbackFragment), a resend, and on confirm the code checked for that address and the account
 * (OrderRequestTask, verify mode), whose ticket is kept for the next step (the restore's new password).
 */
public class SecurityInputCodeFragment extends BaseFragment {
    /**
     * The key under which the verified ticket is stored for the next step of the flow;
     * RestoreSetPasswordFragment reads it.
     */
    static final String KEY_TICKET = "security_ticket";

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_input, container, false);
        // This is the address the mail step stored under FallbackFragment.KEY_EMAIL; the tip and
        // every request on this page use it.
        final String email = getString(FallbackFragment.KEY_EMAIL);
        view.findViewById(R.id.netease_mpay_oversea__title_bar_back).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                pageHost.back();
            }
        });
        ((TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title)).setText(tab.text);
        ((TextView) view.findViewById(R.id.netease_mpay_oversea__tips)).setText(PluginHelper.getFormattedString(activity,
                R.string.netease_mpay_oversea__safe_mail_send_code_tips, SdkUtils.maskEmail(email)));
        final EditText input = view.findViewById(R.id.netease_mpay_oversea__security_input);
        editTexts.add(input);
        view.findViewById(R.id.netease_mpay_oversea__code_retry).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // An op type stored by the mail step takes precedence; with none stored, the page
                // parameter's type is used.
                String opType = getString(FallbackFragment.KEY_OP_TYPE);
                // After a resend there is nothing left to do on this page, so the completion is an
                // empty Runnable.
                FallbackFragment.sendCode(SecurityInputCodeFragment.this, email,
                        TextUtils.isEmpty(opType) ? pageParam.type : Integer.parseInt(opType), new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
            }
        });
        view.findViewById(R.id.netease_mpay_oversea__positive_button).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                String code = input.getText().toString().trim();
                // The code is trimmed first, then an empty code or one longer than 16 characters
                // is rejected without a request. For example, " 123456 " is sent as "123456".
                if (TextUtils.isEmpty(code) || code.length() > 16) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_code_format_error));
                    return;
                }
                requestTicket(email, code);
            }
        });
        return view;
    }

    private void requestTicket(final String email, String code) {
        // The current login supplies the credentials; without one, an empty uid and token are
        // sent.
        final LoginInfo account = new AccountInfoRequest(activity, appId).getLoginStore().getCurrentLogin();
        // This progress dialog is dismissed in both callback branches.
        ProgressDialogManager.getInstance().getDialog(activity);
        new OrderRequestTask(activity, email, code, loginData.webType, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialogManager.getInstance().dismiss();
                // The result is cast to StringResult, and its value is the ticket.
                putStored(KEY_TICKET, ((StringResult) result).value);
                // When the factory returns no next step, the page stays where it is with the
                // ticket stored.
                LoginViewModel next = SecurityFlowFactory.nextStep(pageParam, loginData);
                if (next != null) {
                    pageHost.navigate(next);
                }
            }

            @Override
            public void onError(int code, ErrorInfo error) {
                ProgressDialogManager.getInstance().dismiss();
                // A null error gives an empty message.
                ConfirmDialog.DialogBuilder.message(activity, error == null ? "" : error.message).show();
            }
        }).setCredentials(account == null ? "" : account.uid, account == null ? "" : account.token).execute();
    }

    @Override
    public boolean allowsBack() {
        // Back handling is handed to the page host, and its answer is returned.
        return pageHost.back();
    }

    @Override
    public String getTrackName() {
        return "security_input_code";
    }
}
