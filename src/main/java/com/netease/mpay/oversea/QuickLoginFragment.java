/*
 * Lists previously used accounts from the record store as a quick-login grid. The user can pick
 * one, switch the list into edit mode, or delete entries. Selections and back presses go to the
 * channel listener in pageParam. Deletions go through a confirmation dialog, guest accounts take
 * an extra AccountDeleteDialog step, and each removal updates both the store and the in-memory
 * list. onActivityResult handles request codes 27 and 30: it uses the account last selected or
 * deleted to remove it after certain errors, or to restart a login for its channel after a logout
 * event.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ui.AccountDeleteDialog;
import com.netease.mpay.oversea.ui.LoginChannelFragment;
import com.netease.mpay.oversea.ui.LoginFlowFactory;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuickLoginFragment extends BaseFragment {

    /**
     * The game's current login, read in createView. It is used to hide that account from the list
     * and to mark the selected item.
     */
    private LoginInfo currentAccount;
    /**
     * Backing list shared with the adapter. deleteAccount and the edit toggle change it in place
     * and then notify the adapter.
     */
    ArrayList<AccountListAdapter2.AccountItem> accounts;
    /**
     * Record store read by initViews, so createView must set it first.
     */
    private RecordStore accountStore;
    /**
     * True when the quick-login config hides roles. It picks the simple item layout, hides the
     * title region and drops the role from the delete prompt.
     */
    private boolean simpleMode = false;
    private AccountListAdapter2.ItemMode editMode = AccountListAdapter2.ItemMode.NORMAL;
    /**
     * Both values are set by the adapter callbacks before each select or delete, and read later by
     * onActivityResult.
     */
    private int lastLoginType = LoginPlatform.UNKNOWN.getCode(); // 上一次尝试登录的方式，可能是登录态失效的时候触发邀请登录
    private String lastAccountId = null; // 上一次尝试登录的账号id，可能是登录态失效的时候触发邀请登录
    AccountListAdapter2 adapter;
    /**
     * Compared with a logout event's bindType to tell whether the flow started from this list.
     */
    private final static ActionType QUICK_LOGIN_ACTION = ActionType.QUICK_LOGIN;

    /**
     * Leaves the list by asking the channel listener to show the default login; without a listener
     * nothing happens.
     */
    private void dismissPopup() {
        LoginChannelFragment.LoginChannelListener listener = pageParam.channelListener;
        if (listener != null) {
            listener.onDefaultLogin();
        }
    }

    @Override
    public String getTrackName() {
        return "quick_login_list";
    }

    /**
     * Back is consumed only when a channel listener exists to switch to the default login.
     */
    @Override
    public boolean allowsBack() {
        LoginChannelFragment.LoginChannelListener listener = pageParam.channelListener;
        if (listener != null) {
            listener.onDefaultLogin();
            return true;
        }
        return false;
    }

    /**
     * Builds the prompt title from the nickname plus the role in parentheses, e.g. "Kai (Mage)".
     * The role is left out in simple mode or when it is empty or "--". On confirm, guest accounts
     * go to confirmDeleteGuest and other types are deleted at once.
     */
    private void confirmDelete(final AccountRecord account) {
        if (account == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(account.nickName);
        if (!simpleMode && !TextUtils.isEmpty(account.roleName) && !account.roleName.equals("--")) {
            sb.append(" (");
            sb.append(account.roleName);
            sb.append(")");
        }
        LoginPlatform platform = LoginPlatform.fromCode(account.loginType);
        LoginAlertDialog.showConfirmDialog(activity,
        		LoginPlatform.fromCode(account.loginType),
                sb.toString(),
                PluginHelper.getString(activity, R.string.netease_mpay_oversea__quick_login_delete_warning),
                PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (LoginPlatform.GUEST == platform) {
                            confirmDeleteGuest(account);
                        }else {
                            deleteAccount(account.accountId);
                        }
                        OverseaTracker.getInstance().logViewClicked(activity, "delete_confirmed");
                    }
                },
                PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OverseaTracker.getInstance().logViewClicked(activity, "delete_canceled");
                    }
                });
    }

    /**
     * Removes the record from storage, then removes every list item with the same accountId,
     * skipping items that have no account. When nothing is left, the page returns to the default
     * login.
     */
    private void deleteAccount(String key) {
        Logger2.log("key:" + key);
        new AccountInfoRequest(activity, appId).getRecordStore().remove(key);

        //refresh ui
        Iterator<AccountListAdapter2.AccountItem> iterator = accounts.iterator();
        while (iterator.hasNext()) {
            AccountRecord account = iterator.next().account;
            if (account == null)
                continue;
            if (account.accountId.equals(key)) {
                iterator.remove();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (accounts.isEmpty()) {
            //如果没有可用的快速登陆账号，则回到默认显示
            dismissPopup();
        }
    }

    /**
     * Both stores are loaded before initViews runs, because it reads them.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentAccount = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getLoginStore().getCurrentLogin();
        accountStore = new AccountInfoRequest(activity, SdkContext.getInstance().getGameId()).getRecordStore();

        View plateView = inflater.inflate(R.layout.netease_mpay_oversea__channel_quick_login, container, false);
        initViews(plateView);
        return plateView;
    }

    /**
     * Returns early when the root or its context is missing.
     */
    public void initViews(View root) {
        if (root == null) {
            return;
        }

        Context context = root.getContext();
        if (context == null) {
            return;
        }

        // Read on each view build, so a change to showRole takes effect on the next createView.
        ChannelConfig.QuickLoginConfig flags = SdkContext.getUserStore().getQuickLoginConfig();
        simpleMode = !flags.showRole;

        RecyclerView recyclerView = root.findViewById(R.id.netease_mpay_oversea__quick_login_list);

        View titleRegion = root.findViewById(R.id.netease_mpay_oversea__title_region);
        titleRegion.setVisibility(simpleMode ? View.GONE : View.VISIBLE);

        boolean isLandscape = isLandscape(context);
        root.findViewById(R.id.netease_mpay_oversea__back).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                dismissPopup();
            }
        });

        accounts = new ArrayList<>();

        // Keeps only records that exist, are valid and are enabled, and skips the record of a
        // current login that is still valid.
        List<String> allUserNames = accountStore.getAllNames();
        for (String key : allUserNames) {
            AccountRecord account = accountStore.getAccount(key);
            if (account == null || account.isInvalid() || !account.enable) {
                continue;
            }

            if (currentAccount != null && currentAccount.isValid() && account.sdkUid.equals(currentAccount.uid)) {
                continue;
            }

            AccountListAdapter2.AccountItem item = new AccountListAdapter2.AccountItem();
            // A valid current login was filtered out above, so this is true only for the record of
            // a current login that is not valid but also not logged out.
            item.selected = currentAccount != null && !currentAccount.isLoggedOut() && currentAccount.uid.equals(account.sdkUid);
            item.simpleMode = simpleMode;
            item.platform = LoginPlatform.fromCode(account.loginType);
            item.account = account;

            accounts.add(item);
        }

        recyclerView.addItemDecoration(new DividerItemDecoration(activity, R.drawable.netease_mpay_oversea__login_popup_line));

        // Two columns only for simple items in landscape, one otherwise; for example, simple mode
        // in portrait gives 1.
        int spanCount = simpleMode && isLandscape ? 2 : 1;

        // 横屏时加入padding使得GridItem之间的间距符合要求
        if (isLandscape) {
            int hOffset = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__padding_70);
            // The spacing decoration uses the same span count as the layout manager, so the two
            // must stay in step.
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, hOffset, 0));
        }

        // The callbacks record the account's login type and id before acting, so onActivityResult
        // can later refer to the account the user last touched.
        adapter = new AccountListAdapter2(activity,
                simpleMode ? R.layout.netease_mpay_oversea__channel_quick_login_item_simple : R.layout.netease_mpay_oversea__channel_quick_login_item,
                spanCount,
                true,
                accounts,
                new AccountListAdapter2.OnItemActionListener() {
                    @Override
                    public void onAccountDeleted(int index, AccountRecord account) {
                        lastLoginType = account.loginType;
                        lastAccountId = account.accountId;
                        confirmDelete(account);
                    }

                    @Override
                    public void onAccountSelected(int index, AccountRecord account) {
                        lastLoginType = account.loginType;
                        lastAccountId = account.accountId;
                        if (pageParam.channelListener != null) {
                            pageParam.channelListener.onQuickLoginSelected(account);
                        }
                    }
                });
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
        // Captured as finals so the edit listener can switch the label and icon on each toggle.
        final TextView editIcon = root.findViewById(R.id.netease_mpay_oversea__quick_login_edit_icon);
        final TextView editText = root.findViewById(R.id.netease_mpay_oversea__quick_login_edit_text);

        // Toggles between NORMAL and EDITOR. It switches the label and icon, stamps the new mode
        // on every item, then refreshes the whole list.
        root.findViewById(R.id.netease_mpay_oversea__quick_login_edit).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                switch (editMode) {
                    case NORMAL:
                        editMode = AccountListAdapter2.ItemMode.EDITOR;
                        editIcon.setVisibility(View.GONE);
                        editText.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__quick_login_complete));
                        for (AccountListAdapter2.AccountItem item : accounts) {
                            item.mode = editMode;
                        }
                        OverseaTracker.getInstance().logViewClicked(activity, "edit");
                        break;
                    case EDITOR:
                        editMode = AccountListAdapter2.ItemMode.NORMAL;
                        editIcon.setVisibility(View.VISIBLE);
                        editText.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__quick_login_editor));
                        for (AccountListAdapter2.AccountItem item : accounts) {
                            item.mode = editMode;
                        }
                        OverseaTracker.getInstance().logViewClicked(activity, "edit_confirm");
                        break;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only request codes 27 and 30 are handled, and a null parsed event is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel that carries a failure shows an error dialog, and closing it deletes the last
        // touched account when the code is 10012. A success finishes with the login data's
        // callback.
        if (27 == requestCode) {
            LoginResultHandler.ResultEvent event = dialog.parseResult(data);
            if (event != null && LoginResultHandler.EventType.CANCEL == event.type) {
                if (event instanceof LoginResultHandler.FailureEvent) {
                    final ErrorInfo error = ((LoginResultHandler.FailureEvent) event).error;
                    Logger2.log("Login Failed:" + error.code);
                    ConfirmDialog.DialogBuilder.create(activity, error, new ConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            if (error.code == 10012) {
                                deleteAccount(lastAccountId);
                            }
                        }
                    }).show();
                }
            } else if (event != null && LoginResultHandler.EventType.LOGIN_SUCCESS == event.type) {
                dialog.finishWithResult(event, loginData.getCallback());
            }
        } else if (30 == requestCode) {
            // Works like code 27, but deletion also follows code 10013, and a logout event may
            // restart a login for a channel.
            LoginResultHandler.ResultEvent event = dialog.parseResult(data);
            if (event != null && LoginResultHandler.EventType.CANCEL == event.type) {
                if (event instanceof LoginResultHandler.FailureEvent) {
                    final ErrorInfo error = ((LoginResultHandler.FailureEvent) event).error;
                    Logger2.log("Login Failed:" + error.code);
                    ConfirmDialog.DialogBuilder.create(activity, error, new ConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            if (error.code == 10012 || error.code == 10013) {
                                deleteAccount(lastAccountId);
                            }
                        }
                    }).show();
                }
            } else if (event != null && LoginResultHandler.EventType.LOGOUT == event.type) {
                // Requires a known last channel, a logout raised from this list, and a channel
                // that is both allowed and available.
                LoginPlatform lastPlatform = LoginPlatform.fromCode(lastLoginType);
                if (lastPlatform != LoginPlatform.UNKNOWN &&
                        event.bindType == QUICK_LOGIN_ACTION &&
                        SdkContext.getInstance().isChannelAllowed(lastLoginType) &&
                        SdkContext.getUserStore().isChannelAvailable(lastPlatform)
                ) {
                    // NT email and passport-group platforms that are not web logins run their login flow
                    // on this page. Every other case opens the launch page.
                    if (!SdkContext.getUserStore().useWebLogin(lastPlatform) && (lastPlatform.isNtEmail() || lastPlatform.isPassportGroup())) {
                        // The new flow is tagged QUICK_LOGIN_GUIDE, the bindType the next branch
                        // checks, and carries the event's message.
                        LoginFlowFactory.createWithHandler(activity, lastPlatform, pageHost, new TransmissionData.LoginData(ActionType.QUICK_LOGIN_GUIDE, event.message, null).setLoginType(lastPlatform), new LoginResultHandler(activity, false)).start();
                    } else {
                        ActivityNavigator.startPageQuickLoginGuide(activity, new TransmissionData.LoginData(ActionType.QUICK_LOGIN_GUIDE, event.message, null).setLoginType(lastPlatform));
                    }
                } else {
                    // A logout raised from the guide reads the event's errorCode as the channel
                    // code and checks it the same way. When that login is not run on this page, it
                    // opens the account-auth page rather than the guide page.
                    if (lastPlatform != LoginPlatform.UNKNOWN &&
                            event.bindType == ActionType.QUICK_LOGIN_GUIDE &&
                            SdkContext.getInstance().isChannelAllowed(((LoginResultHandler.LogoutEvent) event).errorCode) &&
                            SdkContext.getUserStore().isChannelAvailable(LoginPlatform.fromCode(((LoginResultHandler.LogoutEvent) event).errorCode))
                    ) {
                        LoginPlatform platform = LoginPlatform.fromCode(((LoginResultHandler.LogoutEvent) event).errorCode);

                        if (!SdkContext.getUserStore().useWebLogin(platform) && (platform.isNtEmail() || platform.isPassportGroup())) {
                            LoginFlowFactory.createWithHandler(activity, platform, pageHost, new TransmissionData.LoginData(ActionType.QUICK_LOGIN_GUIDE, event.message, null).setLoginType(platform), new LoginResultHandler(activity, false)).start();
                        } else {
                            ActivityNavigator.startPageAccountAuthNext(activity, ((LoginResultHandler.LogoutEvent) event).errorCode, new TransmissionData.LoginData(ActionType.QUICK_LOGIN_GUIDE, event.message, null).setLoginType(platform));
                        }
                    } else { //登出事件，本地没有传入渠道
                        // Otherwise the failure is shown as a dialog. If the event is not a
                        // FailureEvent, the cast throws and nothing is shown.
                        try {
                            //inject alert type
                            ((LoginResultHandler.FailureEvent) event).error.alertType = AlertType.DIALOG;
                            // The failure message is replaced with the unknown-type text only when
                            // the last channel is unavailable.
                            if (!SdkContext.getUserStore().isChannelAvailable(lastPlatform)) {
                                ((LoginResultHandler.FailureEvent) event).error.message = PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_unknown_type);
                            }

                            ConfirmDialog.DialogBuilder.create(activity, ((LoginResultHandler.FailureEvent) event).error, null).show();
                        } catch (Exception e) {

                        }
                    }
                }

            } else if (event != null && LoginResultHandler.EventType.LOGIN_SUCCESS == event.type) {
                dialog.finishWithResult(event, loginData.getCallback());
            }
        }
    }

    /**
     * Read from the current configuration on each call, so it reflects the orientation at that
     * moment.
     */
    public boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // 确认删除游客账号
    private void confirmDeleteGuest(final AccountRecord account) {
        // Converts the record to a LoginInfo for the delete dialog. Errors show their message as a
        // toast, only a confirmation deletes the record locally, and every outcome is tracked.
        LoginInfo info = account.toLoginInfo();
        AccountDeleteDialog infheritDialog = new AccountDeleteDialog();
        infheritDialog.show(activity, SdkContext.getInstance().getGameId(), ActionType.DELETE_HISTORY_ACCOUNT, info, new AccountDeleteDialog.Callback() {
            @Override
            public void onError(ErrorInfo error) {
                if(error != null) {
                    showToast(error.message);
                }
                OverseaTracker.getInstance().logClick(activity, "inherit_guest_alert", "inherit_guest_failed");
            }

            @Override
            public void onCancel() {
                OverseaTracker.getInstance().logClick(activity, "inherit_guest_alert", "inherit_guest_cancel");
            }

            @Override
            public void onConfirm() {
                // 确认后，删除游客账号
                deleteAccount(account.accountId);
                OverseaTracker.getInstance().logClick(activity, "inherit_guest_alert", "inherit_guest_yes");
            }
        });
    }
}
