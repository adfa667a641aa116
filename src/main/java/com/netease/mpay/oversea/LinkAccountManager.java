/*
 * Singleton that coordinates restoring a game account from a linked platform account through one
 * LinkAccountProvider, created as a PgsLinkProvider. setRestoreState holds the feature switch and
 * type; queryAccount logs in with the provider and then fetches restorable accounts through
 * RequestLoginTask, while login runs the provider login inside the normal login flow after an
 * optional trust-device dialog. Both paths keep the linked account in account through saveAccount
 * and report to a LinkLoginCallback, and canRestore follows each outcome. Nothing is restored
 * until setRestoreState enables it, because restoreEnabled starts false.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.DialogInterface;

import com.netease.mpay.oversea.thirdapi.BaseThirdPartyLogin;
import com.netease.mpay.oversea.widget.ConfirmDialog;

import java.util.ArrayList;

public class LinkAccountManager {

    private boolean restoreEnabled = false;  //开关配置
    /**
     * Only the value 1 makes isSpecialType true.
     */
    private int loginType = 0;

    /**
     * Written only through updateCanRestore, which also requires the provider to be restorable.
     */
    private boolean canRestore = false; //是否可以恢复PGS登录
    /**
     * Read only by loginWithCallback; queryAccount ignores it.
     */
    private boolean restoreOnLogin = true;  //登录流程是否执行恢复账号

    private static LinkAccountManager instance;

    private LinkAccountProvider provider;

    /**
     * Package-private; set by saveAccount, cleared by loginWithCallback when restore is off, and
     * given its options list by the account-list callback.
     */
    LinkAccount account;

    private LinkAccountManager() {
        provider = new PgsLinkProvider();
    }

    /**
     * Lazily creates the one shared instance, checking again inside the class lock so two first
     * callers do not each build one.
     */
    public static LinkAccountManager getInstance() {
        if (instance == null) {
            synchronized (LinkAccountManager.class) {
                if (instance == null) {
                    instance = new LinkAccountManager();
                }
            }
        }
        return instance;
    }

    public BaseThirdPartyLogin getProvider() {
        return provider;
    }

    public String getName() {
        return "";
    }

    public synchronized boolean isCanRestore() {
        Logger2.info("LinkAccount# isCouldRestoreAccount :" + canRestore);
        return canRestore;
    }

    public boolean isSpecialType(){
        return loginType == 1;
    }

    public void init(Activity activity) {
        Logger2.info("LinkAccount# init");
        provider.initialize(activity, ActionType.LOGIN);
    }

    /**
     * canRestore is only ever lowered here: if it is true it is recomputed from the new switch,
     * and if it is false it stays false until a query succeeds.
     */
    public void setRestoreState(boolean enable, int type) {
        restoreEnabled = enable;
        loginType = type;
        provider.setRestoreEnabled(enable);
        if (isCanRestore()) {
            updateCanRestore(restoreEnabled);
        }
    }

    /**
     * 主动检测是否可以恢复账号
     */
    public void queryAccount(final Activity activity, final LinkLoginCallback callback) {
        // Either the switch being off or a provider that cannot restore ends the query at once
        // with canRestore cleared and a cancel, without any login.
        if (!restoreEnabled || !provider.isRestorable()) {
            Logger2.info("LinkAccount# PGS disable restore account");
            updateCanRestore(false);
            callback.onCancel();
            return;
        }

        Logger2.info("LinkAccount# queryAccount start");
        provider.login(activity, new RestoreLoginCallback(this, activity, callback));
    }

    /**
     * Bridges the provider login to the account-list request, and on every failure or cancel
     * clears canRestore before passing the outcome on to the caller's callback.
     */
    private static class RestoreLoginCallback implements LinkLoginCallback {

        final LinkAccountManager manager;
        final Activity activity;
        final LinkLoginCallback callback;

        RestoreLoginCallback(LinkAccountManager manager, Activity activity, LinkLoginCallback callback) {
            this.manager = manager;
            this.activity = activity;
            this.callback = callback;
        }

        public void onLoginSuccess(LinkAccount linked) {
            Logger2.info("LinkAccount# PGS Login Success");
            // Saving first lets the account-list callback below attach the loaded options to
            // manager.account.
            manager.saveAccount(linked);
            RequestLoginTask task = new RequestLoginTask(activity,
                    SdkContext.getInstance().getGameId(),
                    linked,
                    new RestoreAccountsCallback(this));
            task.execute();
        }

        @Override
        public void onFailed(int code, String msg) {
            Logger2.info("LinkAccount# PGS login failed");
            manager.updateCanRestore(false);
            callback.onFailed(code, msg);
        }

        @Override
        public void onSuccess(Object o) {
            onLoginSuccess((LinkAccount) o);
        }

        @Override
        public void onCancel() {
            Logger2.info("LinkAccount# PGS login skip");
            manager.updateCanRestore(false);
            callback.onCancel();
        }

        private static class RestoreAccountsCallback implements RequestCallback {

            final RestoreLoginCallback loginCallback;

            RestoreAccountsCallback(RestoreLoginCallback loginCallback) {
                this.loginCallback = loginCallback;
            }

            public void onAccountsLoaded(ArrayList options) {
                if (options != null) {
                    // A non-null list is stored on the account even when empty; null leaves the
                    // previous options untouched.
                    loginCallback.manager.account.options = options;
                }
                if (options != null && !options.isEmpty()) {
                    Logger2.info("LinkAccount# PGS could restore account");
                    // Restore is offered only on a first login: with accounts found but
                    // isFirstLogin false, canRestore becomes false although the callback still
                    // gets onSuccess.
                    loginCallback.manager.updateCanRestore(SdkContext.getSettings().isFirstLogin());
                    loginCallback.callback.onSuccess(loginCallback.manager.account);
                } else {
                    Logger2.info("LinkAccount# PGS Accounts Empty!");
                    loginCallback.manager.updateCanRestore(false);
                    loginCallback.callback.onFailed(ErrorCode.ERR_NO_ACCOUNTS, "");
                }
            }

            @Override
            public void onSuccess(Object o) {
                onAccountsLoaded((ArrayList) o);
            }

            @Override
            public void onError(int appCode, ErrorInfo error) {
                Logger2.info("LinkAccount# PGS can't restore account");
                loginCallback.manager.updateCanRestore(false);
                loginCallback.callback.onFailed(appCode, error.message);
            }
        }
    }

    /**
     * 唤起PGS账号登录，并同步账号信息 登录或者渠道绑定
     */
    public void login(final Activity activity, ActionType action, final LoginInfo loginInfo, final LinkLoginCallback callback) {
        // Bind-like, refresh and payment actions never trigger the linked login, nor does a login
        // whose minorStatus is anything but 102 or 301; each such case ends with onCancel.
        if (ActionType.isBindLike(action) || action == ActionType.REFRESH || action == ActionType.PAYMENT ||
                (loginInfo != null && loginInfo.minorStatus != 102 && loginInfo.minorStatus != 301)) {
            callback.onCancel();
            return;
        }

        // Reached only when loginInfo is null or its status is 102 or 301. A null loginInfo skips
        // the device check.
        if (loginInfo != null && !loginInfo.isDeviceAllowed()) {
            // Confirming starts the account migration and then proceeds to the linked login;
            // refusing fails with ERR_NOT_SUPPORT_LINK.
            showTrustDeviceDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loginWithCallback(activity, callback);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onFailed(ErrorCode.ERR_NOT_SUPPORT_LINK, "");
                }
            });
        } else {
            loginWithCallback(activity, callback);
        }
    }

    public void showTrustDeviceDialog(final Activity activity, final DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel) {
        ConfirmDialog.DialogBuilder.create(activity,
                        SdkUtils.getLocalizedString(activity, R.string.netease_mpay_oversea__pgs_trust_device_warning),
                        SdkUtils.getLocalizedString(activity, R.string.netease_mpay_oversea__pgs_trust_device_tips),
                        SdkUtils.getLocalizedString(activity, R.string.netease_mpay_oversea__pgs_trust_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The migration task starts before onConfirm runs, and starts
                                // whether or not onConfirm is null.
                                new AccountMigrateTask(activity, null).execute();
                                if (onConfirm != null) {
                                    onConfirm.onClick(dialog, which);
                                }
                            }
                        },
                        SdkUtils.getLocalizedString(activity, R.string.netease_mpay_oversea__pgs_trust_refuse),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onCancel != null) {
                                    onCancel.onClick(dialog, which);
                                }
                            }
                        })
                .setTrackEvents("trust_tip", "confirm", "cancel")
                .show();
    }

    private void loginWithCallback(Activity activity, final LinkLoginCallback callback) {
        // Unlike queryAccount, this path also honours restoreOnLogin, and it clears the stored
        // account and reports a failure rather than a cancel.
        if (!restoreEnabled || !restoreOnLogin || !provider.isRestorable()) {
            this.account = null;
            callback.onFailed(ErrorCode.ERR_NOT_SUPPORT_LINK, "");
            return;
        }

        provider.login(activity, new LinkLoginCallback() {
            public void onLoginSuccess(LinkAccount linked) {
                saveAccount(linked);
                // Passes on the stored account rather than linked, so for a repeated userId the
                // caller receives the earlier object with its phone updated.
                callback.onSuccess(account);
            }

            @Override
            public void onFailed(int code, String msg) {
                callback.onFailed(code, msg);
            }

            @Override
            public void onSuccess(Object o) {
                onLoginSuccess((LinkAccount) o);
            }

            @Override
            public void  onCancel(){
                callback.onCancel();
            }
        });
    }

    public void updateCanRestore(boolean canRestore) {
        // The provider's capability always wins: passing true still yields false when isRestorable
        // returns false.
        this.canRestore = canRestore && provider.isRestorable();
    }

    private void saveAccount(LinkAccount saved) {
        if (!restoreEnabled) {
            return;
        }
        // A new or different userId replaces the account; the same userId keeps the existing
        // object, and with it any options already loaded, updating only phone.
        if (account == null || !saved.userId.equals(account.userId)) {
            account = saved;
        } else {
            account.phone = saved.phone;
        }
    }

    public LinkAccount getAccount() {
        return account;
    }

    public void setRestoreOnLogin(boolean enable) {
        restoreOnLogin = enable;
    }
}
