/*
 * Builds the mail step of the security flows: it chooses between the current account's stored
 * security mail and an address the user types, checks the format, stores the address and op type,
 * then sends the code and moves on. sendCode is static and shared with other pages of the flow; it
 * reads the current login itself, runs the request in a LoginTask3 and calls next only on success.
 * The step type from pageParam both picks the mail source and becomes the request's op type.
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
 * The mail step of the security-mail flows (SecurityFlowFactory): setting (101), modify (111),
 * new mail (113), restore (121), unbind (131) and the unbind/inherit checks (141, 142). The flows
 * that act on the account's security mail send the code there; the others ask for the address.
 * The code goes out with SecurityEmailCodeRequest (op type = the step's type), then the code step
 * follows.
 */
public class FallbackFragment extends BaseFragment {
    static final String KEY_EMAIL = "security_email";
    static final String KEY_OP_TYPE = "security_op_type";

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_input, container, false);
        final LoginInfo account = new AccountInfoRequest(activity, appId).getLoginStore().getCurrentLogin();
        final String accountEmail = account == null ? "" : account.securityEmail;
        // The stored mail is used only for types 111, 131, 141 and 142, and only when the account
        // has one; with no current login accountEmail is empty, so even these types ask for an
        // address.
        final boolean usesAccountEmail = !TextUtils.isEmpty(accountEmail)
                && (pageParam.type == 111 || pageParam.type == 131 || pageParam.type == 141 || pageParam.type == 142);

        view.findViewById(R.id.netease_mpay_oversea__title_bar_back).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                pageHost.back();
            }
        });
        ((TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title)).setText(tab.text);
        TextView tips = view.findViewById(R.id.netease_mpay_oversea__tips);
        final EditText input = view.findViewById(R.id.netease_mpay_oversea__security_input);
        editTexts.add(input);
        view.findViewById(R.id.netease_mpay_oversea__code_retry).setVisibility(View.GONE);
        if (usesAccountEmail) {
            // The masked address is shown and the input hidden, so in these flows the code can go
            // only to the account's own mail.
            tips.setText(SdkUtils.maskEmail(accountEmail));
            input.setVisibility(View.GONE);
        } else {
            input.setHint(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_email_inputbox_text_tips));
        }
        view.findViewById(R.id.netease_mpay_oversea__positive_button).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // The stored mail is format-checked too, so a malformed address on the account
                // stops the flow with the same toast as a typed one.
                String email = usesAccountEmail ? accountEmail : input.getText().toString().trim();
                if (!SdkUtils.isValidEmail(email)) {
                    showToast(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_format_error));
                    return;
                }
                // Both values are stored before the request, so they are set whether or not the
                // send then succeeds.
                putStored(KEY_EMAIL, email);
                putStored(KEY_OP_TYPE, String.valueOf(pageParam.type));
                sendCode(FallbackFragment.this, email, pageParam.type, new Runnable() {
                    @Override
                    public void run() {
                        pageHost.navigate(SecurityFlowFactory.nextStep(pageParam, loginData));
                    }
                });
            }
        });
        return view;
    }

    /** Sends the flow's code to the address; then runs next, or shows the server's error. */
    static void sendCode(final BaseFragment page, final String email, final int opType, final Runnable next) {
        // The account is read once when the send starts; with no current login the request carries
        // an empty uid and token.
        final LoginInfo account = new AccountInfoRequest(page.activity, page.appId).getLoginStore().getCurrentLogin();
        ProgressDialogManager.getInstance().getDialog(page.activity);
        new LoginTask3(page.activity, page.appId, "", new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialogManager.getInstance().dismiss();
                next.run();
            }

            @Override
            public void onError(int code, ErrorInfo error) {
                ProgressDialogManager.getInstance().dismiss();
                // A null error shows an empty message; next is not run, so the user stays on the
                // current step.
                ConfirmDialog.DialogBuilder.message(page.activity, error == null ? "" : error.message).show();
            }
        }) {
            @Override
            protected Object doRequest(RequestContext context) throws ActionException {
                // The device user id comes from the request context when the request runs, while
                // uid and token come from the account captured above.
                return new RequestExecutor(activity, appId, context).execute(new SecurityEmailCodeRequest(opType, email,
                        context.fetchDevice().userId, account == null ? "" : account.uid, account == null ? "" : account.token));
            }
        }.execute();
    }

    @Override
    public boolean allowsBack() {
        return pageHost.back();
    }

    @Override
    public String getTrackName() {
        return tab.key;
    }
}
