/*
 * Backup email page: shows the current email when one is set, plus a list of actions whose
 * contents depend on that state. createView loads the current login, wires the back button and
 * title, and builds the list with refreshItems. Each item's click first goes through a check
 * (passport state, guest confirmation or channel availability) before navigating via pageHost. A
 * successful login returning on request code 27 reloads the account and rebuilds the list in
 * place, while a logout result finishes the flow with the error. accountInfo is the state that
 * refreshItems, the click checks and getTrackName all read.
 */
package com.netease.mpay.oversea;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ui.AccountDeleteDialog;
import com.netease.mpay.oversea.ui.LoginFlowFactory;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import java.util.ArrayList;

public class SafeMailFragment extends BaseFragment {
    private View rootView;
    private RecyclerView itemList;
    /**
     * Backing list shared with the adapter; refreshItems clears and refills this same list instead
     * of replacing it.
     */
    private ArrayList<LoginViewModel> items;
    /**
     * Loaded in createView and reloaded after a successful login; when null the page treats the
     * email as unset.
     */
    private LoginInfo accountInfo;
    private SecurityMailAdapter adapter;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        accountInfo = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
        rootView = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_home, container, false);

        ImageView back = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        // Open type 2 hides the back arrow but keeps its layout space.
        back.setVisibility(pageParam.getOpenType() == 2 ? View.INVISIBLE : View.VISIBLE);
        back.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                pageHost.back();
                OverseaTracker.getInstance().logViewClicked(back.getContext(), "return");
            }
        });

        TextView title = rootView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail));

        // Runs after rootView is set, so the guard passes, but before the adapter exists, so this
        // first build sends no change notice.
        refreshItems();

        itemList = rootView.findViewById(R.id.netease_mpay_oversea__safe_mail_items);
        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        itemList.setLayoutManager(manager);

        int spacing = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__padding_4);
        itemList.addItemDecoration(new GridSpacingItemDecoration(1, spacing, spacing));

        // The adapter keeps the list built by the first refreshItems call. Later refreshes refill
        // that same list and call notifyDataSetChanged.
        this.adapter = new SecurityMailAdapter(activity, items);

        itemList.setAdapter(adapter);
        return rootView;
    }


    /**
     * Rebuilds the list with 2 or 3 items: a first item chosen by whether an email is set, the
     * restore flow, and the unbind flow only when an email is set and the user store is not
     * restricted. With an email set and no restriction, the list is restore-account, restore-flow
     * and unbind.
     */
    private void refreshItems() {
        // Does nothing before createView has inflated the layout.
        if (rootView == null) {
            return;
        }
        TextView safeMail = rootView.findViewById(R.id.netease_mpay_oversea__safe_mail);
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        // No email: hide the current-email text and offer setting one.
        if (accountInfo == null || TextUtils.isEmpty(accountInfo.securityEmail)) {
            safeMail.setVisibility(View.GONE);

            items.add(SecurityFlowFactory.createSafeMailSetting(activity, loginData, new LoginViewModel.LoginClickHandler() {
                @Override
                public void onLoginClick(LoginViewModel item) {
                    bindSecurityEmail(item);
                }
            }));
        } else {
            safeMail.setVisibility(View.VISIBLE);
            safeMail.setText(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__safe_mail_current, accountInfo.securityEmail));
            items.add(SecurityFlowFactory.createRestoreAccount(activity, loginData, new LoginViewModel.LoginClickHandler() {
                @Override
                public void onLoginClick(LoginViewModel item) {
                    checkPassportBeforeBind(item);
                }
            }));
        }


        items.add(SecurityFlowFactory.createRestoreFlow(activity, loginData, new LoginViewModel.LoginClickHandler() {
            @Override
            public void onLoginClick(LoginViewModel item) {
                verifyThenRun(item);
            }
        }));

        if (accountInfo != null
                && !TextUtils.isEmpty(accountInfo.securityEmail)
                && SdkContext.getUserStore().isNotRestricted()) {
            items.add(SecurityFlowFactory.createUnbindFlow(activity, loginData, new LoginViewModel.LoginClickHandler() {
                @Override
                public void onLoginClick(LoginViewModel item) {
                    goNext(item);
                }
            }));
        }
        // Null on the first call from createView; later calls redraw the shared list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * For host-flag users, the account needs passport binding when it has the passport type and
     * its cached user info is missing or unverified. The dialog wording follows that, and
     * confirming starts passport login only when no binding is needed. For other users an
     * available email channel starts email login for binding, and without one the item's own page
     * opens.
     */
    private void bindSecurityEmail(final LoginViewModel item) {
        if (SdkContext.getUserStore().isHostFlag()) {
            final boolean shouldBindPassport;
            if (accountInfo != null) {
                UserInfoResult userInfo = SdkContext.getUserStore().getCachedItem(accountInfo.uid);
                boolean pptpVerified = userInfo != null && userInfo.isNtPassportVerified();
                shouldBindPassport = accountInfo.typeList.contains(LoginPlatform.NT_PASSPORT) && !pptpVerified;
            } else {
                shouldBindPassport = false;
            }

            String sure = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
            String replaceHint = PluginHelper.getString(activity, shouldBindPassport ? R.string.netease_mpay_oversea__backup_email_replace_with_passport_hint : R.string.netease_mpay_oversea__backup_email_guide_to_bind_passport_hint);
            ConfirmDialog.DialogBuilder.create(activity, replaceHint, sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!shouldBindPassport) {
                        // When passport is the only channel, the auth page opens directly instead
                        // of the login flow.
                        if (!SdkContext.getUserStore().isChannelSingle(LoginPlatform.NT_PASSPORT)) {
                            LoginFlowFactory.createWithHandler(activity, LoginPlatform.NT_PASSPORT, pageHost, new TransmissionData.LoginData(ActionType.SECURITY_EMAIL_BIND, null).setLoginType(LoginPlatform.NT_PASSPORT), new LoginResultHandler(activity, false, false)).start();
                        } else {
                            ActivityNavigator.startPageAccountAuthNext(activity, LoginPlatform.NT_PASSPORT.getCode(), new TransmissionData.LoginData(ActionType.SECURITY_EMAIL_BIND, null).setLoginType(LoginPlatform.NT_PASSPORT));
                        }
                    }
                }
            }).show();
        } else {
            if (SdkContext.getUserStore().isChannelAvailable(LoginPlatform.NT_EMAIL)) {
                LoginFlowFactory.createWithHandler(activity, LoginPlatform.NT_EMAIL, pageHost, new TransmissionData.LoginData(ActionType.SECURITY_EMAIL_BIND, null).setLoginType(LoginPlatform.NT_EMAIL), new LoginResultHandler(activity, false)).start();
            } else {
                goNext(item);
            }
        }
    }

    /**
     * A guest account must confirm through the account dialog before navigating: confirm
     * continues, cancel only clears the progress dialog, and an error shows a dialog if the
     * activity is still alive. Any other account, or no account, navigates at once.
     */
    private void verifyThenRun(final LoginViewModel item) {
        LoginInfo currentAccount = accountInfo;
        // Matches the guest type by identity or by its code, so an instance with the same code
        // also counts.
        if (currentAccount != null && (LoginPlatform.GUEST == currentAccount.type || LoginPlatform.GUEST.getCode() == currentAccount.type.getCode())) {
            new AccountDeleteDialog().show(activity, SdkContext.getInstance().getGameId(), loginData.webType, currentAccount, new AccountDeleteDialog.Callback() {
                @Override
                public void onError(ErrorInfo error) {
                    ProgressDialogManager.getInstance().dismiss();
                    if (activity != null && !activity.isFinishing()) {
                        ConfirmDialog.DialogBuilder.create(activity, error,
                                new ConfirmDialog.DialogCancelListener() {
                                    @Override
                                    public void onCancel() {
                                    }
                                }).show();
                    }
                }

                @Override
                public void onCancel() {
                    ProgressDialogManager.getInstance().dismiss();
                }

                @Override
                public void onConfirm() {
                    ProgressDialogManager.getInstance().dismiss();
                    goNext(item);
                }
            });
        } else {
            goNext(item);
        }
    }

    private void goNext(LoginViewModel item) {
        pageHost.navigate(item);
    }

    /**
     * Uses the same email-set test as refreshItems, so the tracked name matches the list shown.
     */
    @Override
    public String getTrackName() {
        LoginInfo info = accountInfo;
        if (info == null || TextUtils.isEmpty(info.securityEmail)) {
            return "backup_email_unset";
        } else {
            return "backup_email_set";
        }
    }

    @Override
    public boolean allowsBack() {
        // Back is handled here by popping the page host, and returning true reports it as done.
        pageHost.back();
        return true;
    }

    /**
     * When the user has the host flag and the account still needs passport binding, only a hint
     * dialog is shown, with no click handler, so no page opens; otherwise the item's page opens.
     */
    private void checkPassportBeforeBind(final LoginViewModel item) {
        boolean bindPassport = false;
        if (accountInfo != null) {
            UserInfoResult userInfo = SdkContext.getUserStore().getCachedItem(accountInfo.uid);
            boolean pptpVerified = userInfo != null && userInfo.isNtPassportVerified();
            bindPassport = accountInfo.typeList.contains(LoginPlatform.NT_PASSPORT) && !pptpVerified;
        }
        if (SdkContext.getUserStore().isHostFlag() && bindPassport) {
            String sure = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
            final String notVerifyMsg = PluginHelper.getString(activity, R.string.netease_mpay_oversea__backup_email_replace_with_passport_hint);
            ConfirmDialog.DialogBuilder.create(activity, notVerifyMsg, sure, null).show();
        } else {
            goNext(item);
        }
    }

    /**
     * Ends the flow with a logout result carrying the web type and error, unless the activity is
     * gone.
     */
    private void showError(ErrorInfo errorInfo) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog.finishWithResult(new LoginResultHandler.LogoutEvent(loginData.webType, errorInfo),
                loginData.getCallback());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.info("onActivityResult");
        // Only results for request code 27 are handled, and a null event is ignored.
        if (27 != requestCode) {
            return;
        }
        LoginResultHandler.ResultEvent event = dialog.parseResult(data);
        if (event == null) {
            return;
        }
        if (LoginResultHandler.EventType.LOGOUT == event.type) {
            // Logout events are cast to FailureEvent to get their error.
            showError(((LoginResultHandler.FailureEvent) event).error);
        } else if (LoginResultHandler.EventType.LOGIN_SUCCESS == event.type) {
            Logger2.info("onActivityResult:Success");
            // Marks the user store busy, then reloads the current login so the new email shows and
            // the list is rebuilt.
            SdkContext.getUserStore().setBusy(true);
            accountInfo = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
            refreshItems();
        } else if (LoginResultHandler.EventType.CANCEL == event.type && SdkContext.getUserStore().isChannelSingle(LoginPlatform.NT_PASSPORT)) {
            ErrorInfo error = ((LoginResultHandler.FailureEvent) event).error;
            ConfirmDialog.DialogBuilder.create(activity, error, null).show();
        }
    }
}
