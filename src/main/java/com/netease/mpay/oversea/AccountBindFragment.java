/*
 * Shows the current account's bound and unbound login channels and lets the user bind or unbind
 * them. createView hides the content and loads the account, and loadAccountDetail then fetches
 * user info, caches it and hands off either to confirmBind or to setupAccountLists. The first list
 * build creates the RecyclerViews and adapters, and every later build goes through
 * refreshAccountLists, which refills the same lists. Binds go from confirmBind to doBind, which
 * starts an in-page flow or a separate activity, and unbinds go from onUnbindClick through a
 * prompt or confirmation to doUnbind. Several methods share accountInfo, the two item lists and
 * the emailBound and passportBound flags, and most exit paths end in dialog.finishWithResult with
 * the login callback.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;
import com.netease.mpay.oversea.ui.LoginFlowFactory;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.LoginResultHandler.CancelEvent;
import com.netease.mpay.oversea.ui.LoginResultHandler.CloseViewEvent;
import com.netease.mpay.oversea.ui.LoginResultHandler.EventType;
import com.netease.mpay.oversea.ui.LoginResultHandler.FailureEvent;
import com.netease.mpay.oversea.ui.LoginResultHandler.LoginSuccessEvent;
import com.netease.mpay.oversea.ui.LoginResultHandler.LogoutEvent;
import com.netease.mpay.oversea.ui.LoginResultHandler.ResultEvent;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ConfirmDialog;
import com.netease.mpay.oversea.widget.ConfirmDialog.DialogBuilder;
import com.netease.mpay.oversea.widget.ConfirmDialog.DialogCancelListener;

import java.util.ArrayList;

/**
 * The page state is filled lazily. unbindList stays null until the first full list build, and
 * setupAccountLists uses that null check to choose between building the lists and refreshing them
 * in place.
 */
public class AccountBindFragment extends BaseFragment {
   private static final int VALUE_ONE = 1;
   private static final int VALUE_TWO = 2;
   /**
    * Set once in the static block at the end of the class and used to tag the cancel and logout
    * events this page sends.
    */
   private static final ActionType BIND_ACTION;
   private View rootView;
   private View bindLine;
   private View marginView;
   /**
    * Besides holding the view, a non-null value marks the lists as already built.
    */
   private RecyclerView unbindList;
   /**
    * Each adapter keeps a reference to one of the item lists below, so the lists are cleared and
    * refilled, never replaced, once the adapters exist.
    */
   private AccountListAdapter unbindAdapter;
   private AccountListAdapter boundAdapter;
   private ArrayList<LoginChannelButtons> unbindItems;
   private ArrayList<LoginChannelButtons> boundItems;
   /**
    * The login record the page works on. Most methods read its uid, token, type, typeList or
    * securityEmail without a null check, so they rely on loadAccountInfo or a reload having found
    * an account.
    */
   private LoginInfo accountInfo;
   /**
    * Recomputed on every list build. confirmBind reads both flags later to pick its hint text and
    * to decide whether confirming does anything.
    */
   private boolean emailBound = false;
   private boolean passportBound = false;

   public AccountBindFragment() {
   }

   @Override
   public boolean allowsBack() {
      // Navigates back through the page host itself and returns true on every call.
      this.pageHost.back();
      return true;
   }

   @Override
   public String getTrackName() {
      return "bind_account";
   }

   @Override
   public android.view.View createView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
      // The view is inflated with attachToRoot false, so it is returned to the caller rather than
      // added to the container here.
      this.rootView = inflater.inflate(R.layout.netease_mpay_oversea__bind, container, false);
      android.widget.TextView titleTextView = (android.widget.TextView)this.rootView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
      ImageView backIcon = (ImageView)this.rootView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
      // The debounced listener keeps rapid repeated taps from stacking several back navigations.
      UiUtils.DebouncedClickListener backAction = new UiUtils.DebouncedClickListener() {
         @Override
         protected void onDebouncedClick(View v) {
            AccountBindFragment.this.pageHost.back();
         }
      };
      backIcon.setOnClickListener(backAction);
      // The back icon shows only when the open type is not 2, the current page's previousTag is non-empty and loginData.dialogEnabled
      // is set. INVISIBLE rather than GONE keeps the title bar layout the same either way.
      backIcon.setVisibility(this.pageParam.getOpenType() != 2 && !TextUtils.isEmpty(this.pageHost.getCurrentPage().previousTag) && this.loginData.dialogEnabled ? View.VISIBLE : View.INVISIBLE);
      // The divider and margin are kept as fields because both list builders toggle their
      // visibility.
      this.bindLine = (View)this.rootView.findViewById(R.id.netease_mpay_oversea__bind_line);
      this.marginView = (View)this.rootView.findViewById(R.id.netease_mpay_oversea__margin);
      titleTextView.setText(PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__bind_account));
      // The content stays hidden while user info loads. setupAccountLists shows it again through
      // showContent, which also dismisses the shared progress dialog.
      hideContent(this.rootView);
      android.widget.TextView mBindTips = (android.widget.TextView)this.rootView.findViewById(R.id.netease_mpay_oversea__bind_tips);
      // The tip text comes from the main config and shows only when bindUserDescription is
      // non-empty. Otherwise it is GONE and takes no space.
      ChannelConfig.PassportTips passportTips = SdkContext.getUserStore().getMainConfig();
      if (passportTips != null && !TextUtils.isEmpty(passportTips.bindUserDescription)) {
         mBindTips.setText(passportTips.bindUserDescription);
         mBindTips.setVisibility(android.view.View.VISIBLE);
      } else {
         mBindTips.setVisibility(android.view.View.GONE);
      }

      // The help button exists only in passport proxy mode. It opens a one-button dialog and logs
      // both the tap and the confirm.
      if (SdkContext.getUserStore().isPassportProxy()) {
         View mHelp = this.rootView.findViewById(R.id.netease_mpay_oversea__help);
         mHelp.setVisibility(android.view.View.VISIBLE);
         mHelp.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(android.view.View v) {
               OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "detail");
               String hint = PluginHelper.getString(AccountBindFragment.this.activity, R.string.netease_mpay_oversea__usercenter_passport_proxy_tips);
               String sureLabel = PluginHelper.getString(AccountBindFragment.this.activity, R.string.netease_mpay_oversea__confirm_sure);
               DialogBuilder.create(AccountBindFragment.this.activity, hint, sureLabel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     OverseaTracker.getInstance().logClick(AccountBindFragment.this.activity, "passport_detail_alert", "confirm");
                  }
               }).show();
            }
         });
      }

      // accountInfo must be loaded here, before it is read on the next line.
      this.loadAccountInfo();
      LoginInfo info = this.accountInfo;
      // With no account the page finishes at once with a cancel event. It still returns rootView
      // because createView must hand back a view.
      if (info == null) {
         this.dialog.finishWithResult(new CancelEvent(BIND_ACTION), this.loginData.getCallback());
         return this.rootView;
      } else {
         // The uid and token are passed in as the account and password arguments of
         // loadAccountDetail.
         this.loadAccountDetail(info.uid, info.token);
         return this.rootView;
      }
   }

   @Override
   public void onVisibilityChanged(boolean isVisible) {
      super.onVisibilityChanged(isVisible);
      // When the page is hidden and loginData.webType does not satisfy ActionType.isQuickLogin, the stored account
      // is reloaded and its details fetched again, so the lists are current when the page comes
      // back.
      if (!isVisible && !ActionType.isQuickLogin(this.loginData.webType)) {
         // A fresh AccountInfoRequest is built on each call. Only the current login is read here,
         // even where loadAccountInfo would use the quick-login lookup, and a null result leaves
         // the lists unchanged.
         AccountInfoRequest request = new AccountInfoRequest(this.activity, SdkContext.getInstance().getGameId());
         this.accountInfo = request.getLoginStore().getCurrentLogin();
         if (this.accountInfo != null) {
            this.loadAccountDetail(this.accountInfo.uid, this.accountInfo.token);
         }
      }

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The parsed result decides the outcome, and a null result is ignored. For a LOGOUT result
      // the cast needs it to be a FailureEvent, whose error is passed on with BIND_USER.
      if (27 == requestCode) {
         ResultEvent result = this.dialog.parseResult(data);
         if (result == null) {
            return;
         }

         if (EventType.LOGOUT == result.type) {
            this.dialog.finishWithResult(new LogoutEvent(ActionType.BIND_USER, ((FailureEvent)result).error), this.loginData.getCallback());
         } else if (EventType.CANCEL == result.type) {
            // A cancel that carries an error shows that error in a dialog. A plain cancel leaves
            // the page as it is.
            if (result instanceof FailureEvent) {
               DialogBuilder.create(this.activity, ((FailureEvent)result).error, null).show();
            }
         } else if (EventType.LOGIN_SUCCESS == result.type) {
            // After a successful bind the cached state is flagged through setAccountChanged(true),
            // and the account is reloaded so the lists reflect the new binding.
            SdkContext.getUserStore().setAccountChanged(true);
            AccountInfoRequest request = new AccountInfoRequest(this.activity, SdkContext.getInstance().getGameId());
            this.accountInfo = request.getLoginStore().getCurrentLogin();
            this.loadAccountDetail(this.accountInfo.uid, this.accountInfo.token);
         }
      } else if (34 == requestCode && this.accountInfo != null) {
         this.setupAccountLists();
      }

   }

   /**
    * When loginData.webType satisfies ActionType.isQuickLogin, the account is looked up by loginData.account in the
    * stored account list. Otherwise the current stored account is used. This leaves accountInfo
    * null when no match is found.
    */
   private void loadAccountInfo() {
      if (ActionType.isQuickLogin(this.loginData.webType)) {
         RecordStore infoList = new AccountInfoRequest(this.activity, SdkContext.getInstance().getGameId()).getRecordStore();
         AccountRecord account = infoList.getAccount(this.loginData.account);
         // When no stored record matches loginData.account, accountInfo becomes null and
         // createView finishes with a cancel event.
         this.accountInfo = account != null ? account.toLoginInfo() : null;
      } else {
         this.accountInfo = (new AccountInfoRequest(this.activity, SdkContext.getInstance().getGameId())).getLoginStore().getCurrentLogin();
      }

   }

   /**
    * Runs a LinkLoginTask for the given uid and token, together with accountInfo.type, so
    * accountInfo must be non-null when this is called. Each callback of the anonymous
    * BaseLoginTask first checks that the activity exists and is not finishing, so results that
    * arrive after the screen closes are dropped.
    */
   protected void loadAccountDetail(String account, String password) {
      (new LinkLoginTask(this.activity, SdkContext.getInstance().getGameId(), this.loginData.webType, account, password, this.accountInfo.type, false, new BaseLoginTask(this.activity, SdkContext.getInstance().getGameId(), this.loginData.webType) {
         @Override
         public void onSuccess(Object resultData) {
            // A successful result is cast to UserInfoResult and handled like a direct user info
            // callback.
            this.onUserInfo((UserInfoResult)resultData);
         }

         public void onUserInfo(UserInfoResult userInfoResult) {
            if (AccountBindFragment.this.activity != null && !AccountBindFragment.this.activity.isFinishing()) {
               // accountInfo is reloaded first. The user info is then cached under the uid passed
               // in, and setupAccountLists and refreshAccountLists read it back from the cache by
               // accountInfo.uid.
               AccountBindFragment.this.loadAccountInfo();
               SdkContext.getUserStore().putCachedItem(account, userInfoResult);
               // When loginData names a login type that supportsLogin, the page is hidden and the
               // bind for that type starts at once, so the lists are not built on this path.
               if (AccountBindFragment.this.loginData.getLoginType() != null && AccountBindFragment.this.loginData.getLoginType().supportsLogin()) {
                  AccountBindFragment.this.pageHost.hidePage(AccountBindFragment.this.pageHost.getCurrentPage().getConfig().key);
                  AccountBindFragment.this.confirmBind(AccountBindFragment.this.loginData.getLoginType());
               } else {
                  AccountBindFragment.this.setupAccountLists();
               }
            }

         }

         @Override
         public void onError(int result, ErrorInfo error) {
            if (AccountBindFragment.this.activity != null && !AccountBindFragment.this.activity.isFinishing()) {
               // The error is shown in a dialog. Cancelling it closes the whole view with a
               // CloseViewEvent that carries hasPendingRestore.
               DialogBuilder.create(AccountBindFragment.this.activity, error, new DialogCancelListener() {
                  @Override
                  public void onCancel() {
                     AccountBindFragment.this.dialog.finishWithResult(new CloseViewEvent(SdkContext.getUserStore().hasPendingRestore()), AccountBindFragment.this.loginData.getCallback());
                  }
               }).show();
            }

         }

         @Override
         public void onLoginSuccess(String mpayToken, LoginInfo2 loginInfo) {
            if (AccountBindFragment.this.activity != null && !AccountBindFragment.this.activity.isFinishing()) {
               AccountBindFragment.this.loadAccountInfo();
               // The state is forced to GUEST and the result is reported as SWITCH_ACCOUNT, not as
               // a bind.
               loginInfo.state = LoginPlatform.GUEST;
               AccountBindFragment.this.dialog.finishWithResult(new LoginSuccessEvent(ActionType.SWITCH_ACCOUNT, mpayToken, loginInfo), AccountBindFragment.this.loginData.getCallback());
            }

         }

         @Override
         public void onFailure(ErrorInfo error) {
            if (AccountBindFragment.this.activity != null && !AccountBindFragment.this.activity.isFinishing()) {
               // A failure, and an error that comes with ErrorInfo only, both end the page with a
               // logout event.
               AccountBindFragment.this.dialog.finishWithResult(new LogoutEvent(AccountBindFragment.BIND_ACTION, error), AccountBindFragment.this.loginData.getCallback());
            }

         }

         @Override
         public void onError(ErrorInfo error) {
            if (AccountBindFragment.this.activity != null && !AccountBindFragment.this.activity.isFinishing()) {
               AccountBindFragment.this.dialog.finishWithResult(new LogoutEvent(AccountBindFragment.BIND_ACTION, error), AccountBindFragment.this.loginData.getCallback());
            }

         }
      })).execute();
   }

   /**
    * Builds the two lists in two passes. When isShowAllBoundAccounts is set, the first pass walks
    * every channel bound to the user, skipping GUEST and INHERIT. The second pass walks the
    * channel config and adds the entries the first pass did not cover.
    */
   private void setupAccountLists() {
      this.showContent(this.rootView);
      if (this.unbindList == null) {
         // This relies on the entry cached by loadAccountDetail for this uid, because userInfo is
         // dereferenced in both passes.
         final UserInfoResult userInfo = SdkContext.getUserStore().getCachedItem(this.accountInfo.uid);
         this.unbindItems = new ArrayList<>();
         this.boundItems = new ArrayList<>();
         this.emailBound = false;
         this.passportBound = false;
         ArrayList<ChannelConfig.AccountEntry> channelConfiguration = SdkContext.getUserStore().getChannels();
         ArrayList<LoginPlatform> supportedPlatforms = new ArrayList<>();
         boolean hasExistedPassport = SdkContext.getUserStore().isShowAllBoundAccounts();
         // Both enabled flags start true and change only in the first pass, when the config entry
         // for the bound platform is missing or disabled. The second pass never changes them.
         boolean emailEnabled = true;
         LoginPlatform hydraPlatform = null;
         boolean passportEnabled = true;
         LoginPlatform passportPlatform = null;
         if (hasExistedPassport) {
            for (LoginPlatform platform : (ArrayList<LoginPlatform>) userInfo.boundChannels) {
               if (LoginPlatform.GUEST == platform || LoginPlatform.INHERIT == platform) {
                  continue;
               }

               ChannelConfig.AccountEntry app = null;
               // A linear search for the config entry of this platform. app stays null when the
               // platform is not configured.
               for (ChannelConfig.AccountEntry acc : channelConfiguration) {
                  if (platform == acc.platform) {
                     app = acc;
                     break;
                  }
               }
               // Recording the platform here makes the config pass below skip it, so a channel is
               // never listed twice.
               supportedPlatforms.add(platform);
               // Platforms matching isNtEmail() or isPassportGroup() get their own section instead of a list row, so
               // they set flags and are passed to the matching view setup below.
               if (platform.isNtEmail()) {
                  this.emailBound = true;
                  emailEnabled = app != null && app.enabled;
                  hydraPlatform = platform;
               } else if (platform.isPassportGroup()) {
                  this.passportBound = true;
                  passportEnabled = app != null && app.enabled;
                  passportPlatform = platform;
               } else {
                  boolean btnEnable = SdkContext.getUserStore().isUnbindEnabled();
                  // A bound row is still shown when its channel is unusable, but its button is
                  // disabled. That happens when the config disables it, when it is UNKNOWN,
                  // GAME_CENTER or PN, or when LoginAvailability reports one of the three checked
                  // platforms as unavailable. For example, a bound platform whose config entry has
                  // enabled false appears with a disabled button.
                  if (app != null && !app.enabled || LoginPlatform.UNKNOWN == platform || LoginPlatform.GAME_CENTER == platform || (LoginPlatform.PN == platform) || (LoginPlatform.WECHAT == platform && !LoginAvailability.isWechatEnabled(this.activity)) || (LoginPlatform.TIKTOK == platform && !LoginAvailability.isTiktokEnabled(this.activity)) || (LoginPlatform.VK == platform && !LoginAvailability.isVkEnabled(this.activity))) {
                     btnEnable = false;
                  }
                  String channelLongName = userInfo.getNickname(platform);
                  // Bound rows use switchChannelInfo for their icon, and unbound rows use
                  // loginChannelInfo.
                  LoginChannelButtons.ChannelButtonInfo iconInfo = LoginChannelButtons.switchChannelInfo(this.activity, platform, false);
                  // The third argument marks the row as bound. The fourth enables or disables its
                  // button.
                  LoginChannelButtons.ChannelLaunchParams params = new LoginChannelButtons.ChannelLaunchParams(iconInfo, channelLongName, true, btnEnable);
                  this.boundItems.add(new LoginChannelButtons(platform, params));
               }
            }
         }

         // Only enabled config entries pass. Special platforms, platforms LoginAvailability
         // rejects and platforms already added by the first pass are all skipped.
         for (ChannelConfig.AccountEntry acc : channelConfiguration) {
            LoginPlatform type = acc.platform;
            if (acc.enabled && LoginPlatform.GUEST != type && LoginPlatform.INHERIT != type && LoginPlatform.UNKNOWN != type && LoginPlatform.QR_CODE != type && (LoginPlatform.GAME_CENTER != type) && (LoginPlatform.PN != type) && (LoginPlatform.WECHAT != type || LoginAvailability.isWechatEnabled(this.activity)) && (LoginPlatform.TIKTOK != type || LoginAvailability.isTiktokEnabled(this.activity)) && (LoginPlatform.VK != type || LoginAvailability.isVkEnabled(this.activity)) && (!supportedPlatforms.contains(type))) {
               boolean bound = userInfo.isBound(type);
               // A bound channel is always shown. An unbound one is hidden when its allowBindMode is 1, or
               // when it is 2 and accountInfo.isMinorStatus() is true; every other value is shown.
               if (bound || acc.allowBindMode != 1 && (!this.accountInfo.isMinorStatus() || acc.allowBindMode != 2)) {
                  // Only a bound email or passport-group platform goes to its own section. An
                  // unbound one falls through to the else branch and becomes an ordinary unbound
                  // row.
                  if (type.isNtEmail() && bound) {
                     this.emailBound = true;
                     hydraPlatform = type;
                  } else if (type.isPassportGroup() && bound) {
                     this.passportBound = true;
                     passportPlatform = type;
                  } else {
                     String channelLongName = userInfo.getNickname(type);
                     if (bound) {
                        LoginChannelButtons.ChannelButtonInfo iconInfo = LoginChannelButtons.switchChannelInfo(this.activity, type, false);
                        // A bound row in this pass gets its button state from isUnbindEnabled
                        // alone, without the disabling checks of the first pass.
                        LoginChannelButtons.ChannelLaunchParams params = new LoginChannelButtons.ChannelLaunchParams(iconInfo, channelLongName, bound, SdkContext.getUserStore().isUnbindEnabled());
                        this.boundItems.add(new LoginChannelButtons(type, params));
                     } else {
                        LoginChannelButtons.ChannelButtonInfo iconInfo = LoginChannelButtons.loginChannelInfo(this.activity, type, false);
                        // The unbound row's button state also comes from isUnbindEnabled.
                        boolean btnEnable = SdkContext.getUserStore().isUnbindEnabled();
                        LoginChannelButtons.ChannelLaunchParams params = new LoginChannelButtons.ChannelLaunchParams(iconInfo, channelLongName, bound, btnEnable);
                        this.unbindItems.add(new LoginChannelButtons(type, params));
                     }
                  }
               }
            }
         }

         // Both lists are looked up through the activity, not rootView. If either is missing, the
         // page finishes with a cancel event and nothing is configured.
         this.unbindList = (RecyclerView)this.activity.findViewById(R.id.netease_mpay_oversea__unbind_list);
         RecyclerView boundList = (RecyclerView)this.activity.findViewById(R.id.netease_mpay_oversea__bound_list);
         if (this.unbindList == null || boundList == null) {
            this.dialog.finishWithResult(new CancelEvent(BIND_ACTION), this.loginData.getCallback());
            return;
         }

         // The sections are set up before the divider logic, and the divider logic reads the flags
         // they depend on.
         this.setupPassportView(this.passportBound, passportEnabled, passportPlatform, userInfo);
         this.setupEmailView(this.emailBound, emailEnabled, hydraPlatform, userInfo);
         this.setupBindPassportView(this.passportBound, passportEnabled, passportPlatform, userInfo);
         // The divider and margin separate the bound section from the rest. They are hidden only
         // when nothing at all is bound: no list rows, and neither the email nor the passport section.
         if (!this.passportBound && !this.emailBound) {
            if (this.boundItems.isEmpty()) {
               this.bindLine.setVisibility(View.GONE);
               this.marginView.setVisibility(View.GONE);
            } else {
               this.bindLine.setVisibility(View.VISIBLE);
               this.marginView.setVisibility(View.VISIBLE);
            }
         } else {
            this.bindLine.setVisibility(View.VISIBLE);
            this.marginView.setVisibility(View.VISIBLE);
         }

         // Two columns in landscape layouts, one otherwise
         int spanCount = this.activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape) ? 2 : 1;
         // Each list gets its own GridLayoutManager with the same span count.
         this.unbindList.setLayoutManager(new GridLayoutManager(this.activity, spanCount));
         boundList.setLayoutManager(new GridLayoutManager(this.activity, spanCount));
         int itemSpacing = this.activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__padding_4);
         // Spacing decorations are added only here. Refreshes never reach this block, so they do
         // not stack extra spacing on the lists.
         this.unbindList.addItemDecoration(new GridSpacingItemDecoration(spanCount, itemSpacing, itemSpacing));
         boundList.addItemDecoration(new GridSpacingItemDecoration(spanCount, itemSpacing, itemSpacing));
         // Both adapters get the same two callbacks. A bind tap goes through confirmBind and logs
         // "bind_" plus the channel code, and an unbind tap goes to onUnbindClick.
         this.unbindAdapter = new AccountListAdapter(this.activity, R.layout.netease_mpay_oversea__unbind_item, this.unbindItems,
                 new AccountListAdapter.AccountListListener() {
            @Override
            public void onBindClick(LoginChannelButtons info) {
               AccountBindFragment.this.confirmBind(info.channel);
               OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "bind_" + info.channel.getCode());
            }

            @Override
            public void onUnbindClick(LoginChannelButtons info) {
               AccountBindFragment.this.onUnbindClick(info);
            }
         });
         this.boundAdapter = new AccountListAdapter(this.activity, R.layout.netease_mpay_oversea__boud_item, this.boundItems,
                 new AccountListAdapter.AccountListListener() {
            @Override
            public void onBindClick(LoginChannelButtons info) {
               AccountBindFragment.this.confirmBind(info.channel);
               OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "bind_" + info.channel.getCode());
            }

            @Override
            public void onUnbindClick(LoginChannelButtons info) {
               AccountBindFragment.this.onUnbindClick(info);
            }
         });
         // The adapters are attached only after both item lists are fully filled.
         boundList.setAdapter(this.boundAdapter);
         this.unbindList.setAdapter(this.unbindAdapter);
      } else if (this.unbindAdapter != null) {
         this.refreshAccountLists();
      }

   }

   /**
    * Rebuilds the bound and unbound items in place, so the adapters created by setupAccountLists
    * keep the same list objects. The filters here are looser than the first build: a PN row in
    * the bound pass keeps its button enabled.
    */
   private void refreshAccountLists() {
      // accountInfo and its cached user info must be present. This runs after an unbind, on
      // request code 34, or from setupAccountLists once the lists are built.
      final UserInfoResult userInfo = SdkContext.getUserStore().getCachedItem(this.accountInfo.uid);
      this.unbindItems.clear();
      this.boundItems.clear();
      // The flags are reset so that only platforms found in this pass set them again.
      this.emailBound = false;
      this.passportBound = false;
      ArrayList<ChannelConfig.AccountEntry> channelConfiguration = SdkContext.getUserStore().getChannels();
      ArrayList<LoginPlatform> supportedPlatforms = new ArrayList<>();
      boolean hasExistedPassport = SdkContext.getUserStore().isShowAllBoundAccounts();
      boolean emailEnabled = true;
      LoginPlatform hydraPlatform = null;
      boolean passportEnabled = true;
      LoginPlatform passportPlatform = null;
      if (hasExistedPassport) {
         for (LoginPlatform platform : (ArrayList<LoginPlatform>) userInfo.boundChannels) {
            if (LoginPlatform.GUEST != platform && LoginPlatform.INHERIT != platform) {
               ChannelConfig.AccountEntry app = null;
               for (ChannelConfig.AccountEntry acc : channelConfiguration) {
                  if (platform == acc.platform) {
                     app = acc;
                     break;
                  }
               }
               supportedPlatforms.add(platform);
               if (platform.isNtEmail()) {
                  this.emailBound = true;
                  emailEnabled = app != null && app.enabled;
                  hydraPlatform = platform;
               } else if (platform.isPassportGroup()) {
                  this.passportBound = true;
                  passportEnabled = app != null && app.enabled;
                  passportPlatform = platform;
               } else {
                  boolean btnEnable = SdkContext.getUserStore().isUnbindEnabled();
                  if (app != null && !app.enabled || LoginPlatform.UNKNOWN == platform || LoginPlatform.GAME_CENTER == platform || (LoginPlatform.WECHAT == platform && !LoginAvailability.isWechatEnabled(this.activity)) || (LoginPlatform.TIKTOK == platform && !LoginAvailability.isTiktokEnabled(this.activity)) || (LoginPlatform.VK == platform && !LoginAvailability.isVkEnabled(this.activity))) {
                     btnEnable = false;
                  }
                  String channelLongName = userInfo.getNickname(platform);
                  LoginChannelButtons.ChannelButtonInfo iconInfo = LoginChannelButtons.switchChannelInfo(this.activity, platform, false);
                  LoginChannelButtons.ChannelLaunchParams params = new LoginChannelButtons.ChannelLaunchParams(iconInfo, channelLongName, true, btnEnable);
                  this.boundItems.add(new LoginChannelButtons(platform, params));
               }
            }
         }
      }

      for (ChannelConfig.AccountEntry acc : channelConfiguration) {
         LoginPlatform type = acc.platform;
         // The same channel filters as the first build apply in this pass.
         if (acc.enabled && LoginPlatform.GUEST != type && LoginPlatform.INHERIT != type && LoginPlatform.UNKNOWN != type && LoginPlatform.QR_CODE != type && (LoginPlatform.GAME_CENTER != type) && (LoginPlatform.PN != type) && (LoginPlatform.WECHAT != type || LoginAvailability.isWechatEnabled(this.activity)) && (LoginPlatform.TIKTOK != type || LoginAvailability.isTiktokEnabled(this.activity)) && (LoginPlatform.VK != type || LoginAvailability.isVkEnabled(this.activity)) && !supportedPlatforms.contains(type)) {
            boolean bound = userInfo.isBound(type);
            if (bound || acc.allowBindMode != 1 && (!this.accountInfo.isMinorStatus() || acc.allowBindMode != 2)) {
               if (type.isNtEmail() && bound) {
                  this.emailBound = true;
                  hydraPlatform = type;
               } else if (type.isPassportGroup() && bound) {
                  this.passportBound = true;
                  passportPlatform = type;
               } else {
                  String channelLongName = userInfo.getNickname(type);
                  if (bound) {
                     LoginChannelButtons.ChannelButtonInfo iconInfo = LoginChannelButtons.switchChannelInfo(this.activity, type, false);
                     LoginChannelButtons.ChannelLaunchParams params = new LoginChannelButtons.ChannelLaunchParams(iconInfo, channelLongName, bound, SdkContext.getUserStore().isUnbindEnabled());
                     this.boundItems.add(new LoginChannelButtons(type, params));
                  } else if (!SdkContext.getUserStore().isPassportProxy() || LoginPlatform.NT_PASSPORT != type) {
                     LoginChannelButtons.ChannelButtonInfo iconInfo = LoginChannelButtons.loginChannelInfo(this.activity, type, false);
                     boolean btnEnable = SdkContext.getUserStore().isUnbindEnabled();
                     LoginChannelButtons.ChannelLaunchParams params = new LoginChannelButtons.ChannelLaunchParams(iconInfo, channelLongName, bound, btnEnable);
                     this.unbindItems.add(new LoginChannelButtons(type, params));
                  }
               }
            }
         }
      }

      // All three sections are set up again on every refresh, so their visibility follows the
      // updated flags.
      this.setupPassportView(this.passportBound, passportEnabled, passportPlatform, userInfo);
      this.setupEmailView(this.emailBound, emailEnabled, hydraPlatform, userInfo);
      this.setupBindPassportView(this.passportBound, passportEnabled, passportPlatform, userInfo);
      // The flag checks short-circuit, so hydraPlatform and passportPlatform are only read when
      // their flag is set. Each flag is set in the same step that assigns its platform.
      if (this.boundItems.isEmpty() && (!this.emailBound || !hydraPlatform.isNtEmail()) && (!this.passportBound || !passportPlatform.isPassportGroup())) {
         // Example: with no rows and neither flag set, both views hide. A single bound email
         // section with no rows keeps them visible.
         this.bindLine.setVisibility(View.GONE);
         this.marginView.setVisibility(View.GONE);
      } else {
         this.bindLine.setVisibility(View.VISIBLE);
         this.marginView.setVisibility(View.VISIBLE);
      }

      // Both adapters are told to redraw everything, since their lists were cleared and refilled.
      this.boundAdapter.notifyDataSetChanged();
      this.unbindAdapter.notifyDataSetChanged();
   }

   private void showContent(View rootView) {
      // The shared progress dialog is dismissed even when rootView is null.
      ProgressDialogManager.getInstance().dismiss();
      if (rootView != null) {
         View content = rootView.findViewById(R.id.netease_mpay_oversea__content);
         content.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A null root is ignored. The content is set to GONE, so it takes no layout space while hidden.
    */
   protected void hideContent(View rootView) {
      if (rootView != null) {
         View content = rootView.findViewById(R.id.netease_mpay_oversea__content);
         content.setVisibility(View.GONE);
      }
   }

   /**
    * Fills in the passport-group section, which is shown only when such a platform is bound. When
    * isPassportProxy() is set and the user info reports a verified passport, this section is always hidden.
    */
   private void setupPassportView(final boolean bound, final boolean enable, final LoginPlatform boundPlatform, final UserInfoResult userInfo) {
      // The section is found through the activity. Its visibility is reset on every call, so a
      // section shown earlier hides again once nothing in the group is bound.
      final LinearLayout passport = (LinearLayout)this.activity.findViewById(R.id.netease_mpay_oversea__passport);
      boolean hasVerifiedPassport = userInfo.isNtPassportVerified();
      if (SdkContext.getUserStore().isPassportProxy() && hasVerifiedPassport) {
         passport.setVisibility(View.GONE);
      } else {
         passport.setVisibility(bound ? View.VISIBLE : View.GONE);

         // boundPlatform is null when nothing in the group is bound. Any Throwable from the icon
         // setup is swallowed, so the text and button setup below still runs.
         try {
            LoginChannelButtons.ChannelButtonInfo btnInfo = LoginChannelButtons.switchChannelInfo(this.activity, boundPlatform, false);
            ImageView passportIcon = (ImageView)passport.findViewById(R.id.netease_mpay_oversea__passport_icon);
            // When the icon id is not in the layout, the first child of the section is used as the
            // icon.
            if (passportIcon == null) {
               passportIcon = (ImageView)passport.getChildAt(0);
            }
            passportIcon.setImageDrawable(btnInfo.getIcon());
         } catch (Throwable e) {
         }

         // When the config disables the platform, the nickname is still shown but the manage
         // button becomes INVISIBLE, which keeps its space in the row.
         if (enable) {
            ((TextView)passport.findViewById(R.id.netease_mpay_oversea__nickname)).setText(userInfo.getNickname(boundPlatform));
            TextView passportBtn = (TextView)passport.findViewById(R.id.netease_mpay_oversea__account_manage);
            String passportLabel = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__passport_account_management);
            // The label text is fitted into the button's width.
            PasswordValidator.fitText(this.activity, passportLabel, passportBtn);
            int[] color = new int[]{this.activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_email_privacy_highlight)};

            try {
               // The whole label is the highlighted part. If highlighting throws, the plain label
               // is used.
               CharSequence coloredString = PasswordValidator.highlightText(passportLabel, color, new String[]{passportLabel}, null);
               passportBtn.setText(coloredString);
            } catch (Exception e) {
               passportBtn.setText(passportLabel);
            }

            passportBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
               @Override
               public void onDebouncedClick(View v) {
                  // hasVerifiedPassport is captured when the section is set up, so a tap acts on
                  // the state from the last build. A verified passport starts the update bind.
                  // Otherwise the management URL opens in an external browser, and the tracking
                  // name depends on proxy mode.
                  if (hasVerifiedPassport) {
                     AccountBindFragment.this.confirmBind(LoginPlatform.NT_PASSPORT_UPDATE);
                     OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "update_account");
                  } else {
                     if (SdkContext.getUserStore().isPassportProxy()) {
                        OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "passport_account_management");
                     } else {
                        OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "reset_password");
                     }

                     String managementUrl = AccountBindFragment.this.getPassportUrl();
                     UiUtils.openUrlExternally(AccountBindFragment.this.activity, managementUrl);
                  }

               }
            });
         } else {
            ((TextView)passport.findViewById(R.id.netease_mpay_oversea__nickname)).setText(userInfo.getNickname(boundPlatform));
            ((TextView)passport.findViewById(R.id.netease_mpay_oversea__account_manage)).setVisibility(View.INVISIBLE);
         }

      }
   }

   /**
    * The bind-passport section exists only when isPassportProxy() is set. It is hidden while the passport-group platform
    * is bound but the passport is not yet verified.
    */
   private void setupBindPassportView(final boolean bound, final boolean enable, final LoginPlatform boundPlatform, final UserInfoResult userInfo) {
      if (!SdkContext.getUserStore().isPassportProxy()) {
         return;
      }
      LinearLayout passport = (LinearLayout)this.activity.findViewById(R.id.netease_mpay_oversea__bind_passport);
      if (passport == null) {
         return;
      }
      // Example in proxy mode: bound and verified gives a hidden passport section and a visible
      // bind section. Bound and unverified gives the reverse. Nothing bound shows only the bind
      // section.
      boolean boundUnverified = bound && !userInfo.isNtPassportVerified();
      passport.setVisibility(boundUnverified ? View.GONE : View.VISIBLE);
      TextView tagView = (TextView)passport.findViewById(R.id.netease_mpay_oversea__bind_tags);
      tagView.setText(PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__passport_recommended));
      TextView titleView = (TextView)passport.findViewById(R.id.netease_mpay_oversea__bind_passport_title);
      // The listener is set again on each build, replacing the one before.
      titleView.setOnClickListener(new UiUtils.DebouncedClickListener() {
         @Override
         public void onDebouncedClick(View view) {
            // The bind uses NT_PASSPORT_WEB after setTag(1), while the tracking event uses the
            // NT_PASSPORT code.
            AccountBindFragment.this.confirmBind(LoginPlatform.NT_PASSPORT_WEB.setTag(1));
            OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "bind_" + LoginPlatform.NT_PASSPORT.getCode());
         }
      });
   }

   /**
    * Fills in the NT email section, shown only when such a platform is bound. Its action
    * starts the reset-password flow for that platform.
    */
   private void setupEmailView(boolean bound, final boolean enable, final LoginPlatform boundPlatform, final UserInfoResult userInfo) {
      // The section is visible only when an email platform is bound.
      LinearLayout hydra = (LinearLayout)this.activity.findViewById(R.id.netease_mpay_oversea__hydra_email);
      hydra.setVisibility(bound ? View.VISIBLE : View.GONE);

      // boundPlatform can be null here as well. Any failure in the icon setup is swallowed so the
      // text setup still runs.
      try {
         LoginChannelButtons.ChannelButtonInfo btnInfo = LoginChannelButtons.switchChannelInfo(this.activity, boundPlatform, false);
         ImageView emailIcon = (ImageView)hydra.findViewById(R.id.netease_mpay_oversea__email_icon);
         if (emailIcon == null) {
            emailIcon = (ImageView)hydra.getChildAt(0);
         }
         emailIcon.setImageDrawable(btnInfo.getIcon());
      } catch (Throwable throwable) {
      }

      // When enabled, the button starts a BIND_RESET_PWD flow for the bound platform through
      // startLoginFlow, not through confirmBind. When disabled, the button becomes INVISIBLE and
      // keeps its space.
      if (enable) {
         ((TextView)hydra.findViewById(R.id.netease_mpay_oversea__bind_title)).setText(userInfo.getNickname(boundPlatform));
         TextView emailVerifyButton = (TextView)hydra.findViewById(R.id.netease_mpay_oversea__email_verify);
         String resetPasswordText = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__reset_password);
         PasswordValidator.fitText(this.activity, resetPasswordText, emailVerifyButton);
         // The reset label is highlighted as a whole, and if highlighting throws, the plain text
         // is used.
         int[] color = new int[]{this.activity.getResources().getColor(R.color.netease_mpay_oversea__usercenter_email_privacy_highlight)};
         try {
            CharSequence coloredString = PasswordValidator.highlightText(resetPasswordText, color, new String[]{resetPasswordText}, null);
            emailVerifyButton.setText(coloredString);
         } catch (Exception e) {
            emailVerifyButton.setText(resetPasswordText);
         }

         emailVerifyButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
               AccountBindFragment.this.startLoginFlow(ActionType.BIND_RESET_PWD, boundPlatform);
               OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "reset_password");
            }
         });
      } else {
         ((TextView)hydra.findViewById(R.id.netease_mpay_oversea__bind_title)).setText(userInfo.getNickname(boundPlatform));
         ((TextView)hydra.findViewById(R.id.netease_mpay_oversea__email_verify)).setVisibility(View.INVISIBLE);
      }

   }

   private String getPassportUrl() {
      // The device record supplies the user id, or an empty string when no record is stored. The
      // URL is built from that id, the configured manage URL and the account's uid and token, so
      // accountInfo must be non-null.
      SecureBundle identity = (new AccountInfoRequest(this.activity, SdkContext.getInstance().getGameId())).getDeviceStore().loadDevice();
      String uid = identity != null ? identity.userId : "";
      return PassportManageRequest.buildPassportManageUrl(this.activity, SdkContext.getInstance().getGameId(), uid, SdkContext.getUserStore().getPassportManageUrl(), this.accountInfo.uid, this.accountInfo.token);
   }

   /**
    * When isUnbindPromptEnabled() is set and the account either has a committed security email (isUnbindEmailRequired()) or lists
    * NT_PASSPORT without a verified passport, a bind prompt must succeed before the unbind runs.
    * Otherwise a plain confirmation dialog is shown first.
    */
   private void onUnbindClick(final LoginChannelButtons button) {
      UserInfoResult userInfo = SdkContext.getUserStore().getCachedItem(this.accountInfo.uid);
      // A missing cache entry counts as not verified.
      boolean isPassportBound = userInfo != null && userInfo.isNtPassportVerified();
      // Example: typeList contains NT_PASSPORT and the passport is not verified, so noPassport is
      // true and, with the prompt enabled, the bind prompt is required.
      boolean noPassport = this.accountInfo.typeList.contains(LoginPlatform.NT_PASSPORT) && !isPassportBound;
      boolean hasCommitedPassport = SdkContext.getUserStore().isUnbindEmailRequired() && !TextUtils.isEmpty(this.accountInfo.securityEmail);
      if (SdkContext.getUserStore().isUnbindPromptEnabled() && (hasCommitedPassport || noPassport)) {
         // The page is hidden while the prompt shows and unhidden in the callback whatever the
         // result. The progress dialog fetched here is dismissed there too.
         this.pageHost.hidePage(this.pageParam.getConfig().key);
         ProgressDialogManager.getInstance().getDialog(this.activity);
         AccountBindPrompt.show(this.activity, ActionType.BIND_FOR_UNBIND, new DataCallback() {
            @Override
            public void onResult(Result result) {
               ProgressDialogManager.getInstance().dismiss();
               AccountBindFragment.this.pageHost.unhidePage(AccountBindFragment.this.pageParam.getConfig().key);
               // Only a successful prompt leads to the unbind. Any other result returns to the
               // page with nothing changed and nothing logged.
               if (result.isSuccess()) {
                  AccountBindFragment.this.doUnbind(button.channel);
                  OverseaTracker.getInstance().logViewClicked(AccountBindFragment.this.activity, "unbind_" + button.channel.getCode());
               }

            }
         });
      } else {
         this.showUnbindConfirm(button.channel);
         // On this path the unbind tap is logged as soon as the dialog opens, before the user
         // confirms.
         OverseaTracker.getInstance().logViewClicked(this.activity, "unbind_" + button.channel.getCode());
      }

   }

   private void showUnbindConfirm(final LoginPlatform platform) {
      // Confirm runs the unbind. Cancel has an empty handler, so the page stays as it was.
      DialogBuilder.create(this.activity, PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__unbind_warning), PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            AccountBindFragment.this.doUnbind(platform);
         }
      }, PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      }).show();
   }

   /**
    * Runs an AccountLoginTask for the current uid and token against the chosen platform. Its
    * callbacks either update the cache and refresh or end the page.
    */
   private void doUnbind(final LoginPlatform platform) {
      (new AccountLoginTask(this.activity, SdkContext.getInstance().getGameId(), this.accountInfo.uid, this.accountInfo.token, platform, new BaseLoginTask(this.activity, SdkContext.getInstance().getGameId(), this.loginData.webType) {
         public void onUnbound(AccountsInfo info) {
            DialogBuilder.message(AccountBindFragment.this.activity, PluginHelper.getString(AccountBindFragment.this.activity, R.string.netease_mpay_oversea__unbind_success)).show();
            SdkContext.getUserStore().setAccountChanged(true);
            // The new account types replace typeList, so later unbind checks see the change.
            AccountBindFragment.this.accountInfo.typeList = info.getAccounts();
            UserInfoResult userInfo = SdkContext.getUserStore().getCachedItem(AccountBindFragment.this.accountInfo.uid);
            // The platform is removed from the cached user info and stored back, because
            // refreshAccountLists rebuilds from the cache without fetching again.
            userInfo.boundAccounts.remove(platform);
            userInfo.boundChannels.remove(platform);
            SdkContext.getUserStore().putCachedItem(AccountBindFragment.this.accountInfo.uid, userInfo);
            AccountBindFragment.this.refreshAccountLists();
         }

         @Override
         public void onError(int result, ErrorInfo error) {
            // The error is shown in a dialog whose cancel does nothing, so the page stays open
            // with the lists unchanged.
            DialogBuilder.create(AccountBindFragment.this.activity, error, new DialogCancelListener() {
               @Override
               public void onCancel() {
               }
            }).show();
         }

         @Override
         public void onSuccess(Object resultData) {
            this.onUnbound((AccountsInfo)resultData);
         }

         @Override
         public void onFailure(ErrorInfo error) {
            // A failure, and an error that comes with ErrorInfo only, end the page with a logout
            // event, as in loadAccountDetail.
            AccountBindFragment.this.dialog.finishWithResult(new LogoutEvent(AccountBindFragment.BIND_ACTION, error), AccountBindFragment.this.loginData.getCallback());
         }

         @Override
         public void onLoginSuccess(String mpayToken, LoginInfo2 loginInfo) {
            // As in loadAccountDetail, the state is forced to GUEST and the result is reported as
            // SWITCH_ACCOUNT.
            loginInfo.state = LoginPlatform.GUEST;
            AccountBindFragment.this.dialog.finishWithResult(new LoginSuccessEvent(ActionType.SWITCH_ACCOUNT, mpayToken, loginInfo), AccountBindFragment.this.loginData.getCallback());
         }

         @Override
         public void onError(ErrorInfo error) {
            AccountBindFragment.this.dialog.finishWithResult(new LogoutEvent(AccountBindFragment.BIND_ACTION, error), AccountBindFragment.this.loginData.getCallback());
         }
      })).execute();
   }

   public boolean isLandscape(Context context) {
      // Reads the current configuration orientation. The list span count uses a boolean resource
      // instead.
      return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
   }

   /**
    * When isGuidePassport() is set, binding email or passport first shows a hint dialog. Confirming it always
    * binds NT_PASSPORT, never the platform that was clicked, and does nothing while
    * passportBound is set. With no hint, the clicked platform is bound directly.
    */
   private void confirmBind(final LoginPlatform platform) {
      String bindPassportHint = null;
      if (SdkContext.getUserStore().isGuidePassport()) {
         if (LoginPlatform.NT_EMAIL == platform) {
            // Example with isGuidePassport set: tapping NT_EMAIL shows the upgrade hint when
            // passportBound is false, and confirming binds NT_PASSPORT. When passportBound is true
            // a different hint shows and confirming does nothing.
            bindPassportHint = PluginHelper.getString(this.activity, this.passportBound ? R.string.netease_mpay_oversea__bind_email_in_upgrade_prassport_tips : R.string.netease_mpay_oversea__email_upgrade_passport_hint);
         } else if (LoginPlatform.NT_PASSPORT == platform) {
            // For NT_PASSPORT, a bound email picks the same-email hint. Otherwise a non-empty
            // securityEmail picks the backup-email hint. With neither, no hint is set and the bind
            // goes ahead directly.
            if (this.emailBound) {
               bindPassportHint = PluginHelper.getFormattedString(this.activity, R.string.netease_mpay_oversea__upgrade_passport_with_same_email_hint, this.accountInfo.securityEmail);
            } else if (!TextUtils.isEmpty(this.accountInfo.securityEmail)) {
               bindPassportHint = PluginHelper.getFormattedString(this.activity, R.string.netease_mpay_oversea__upgrade_passport_with_same_backup_email_hint, this.accountInfo.securityEmail);
            }
         }
      }

      // Other platforms, including other passport-group members, never get a hint and go straight
      // to doBind.
      if (!TextUtils.isEmpty(bindPassportHint)) {
         String sureLabel = PluginHelper.getString(this.activity, R.string.netease_mpay_oversea__confirm_sure);
         DialogBuilder.create(this.activity, bindPassportHint, sureLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               if (!AccountBindFragment.this.passportBound) {
                  AccountBindFragment.this.doBind(LoginPlatform.NT_PASSPORT);
               }
            }
         }).show();
      } else {
         this.doBind(platform);
      }

   }

   /**
    * When loginData.webType satisfies ActionType.isQuickLogin, that action and loginData.account are reused. Otherwise
    * NT_PASSPORT_UPDATE maps to PASSPORT_ANONYMOUS_UPDATE and every other platform maps to
    * BIND_USER.
    */
   private void doBind(LoginPlatform platform) {
      boolean isLogined = ActionType.isQuickLogin(this.loginData.webType);
      ActionType bindAction;
      if (isLogined) {
         bindAction = this.loginData.webType;
      } else {
         bindAction = LoginPlatform.NT_PASSPORT_UPDATE == platform ? ActionType.PASSPORT_ANONYMOUS_UPDATE : ActionType.BIND_USER;
      }

      // The account is passed only when the quick-login action is reused. Otherwise it is null.
      TransmissionData.LoginData ld = new TransmissionData.LoginData(bindAction, isLogined ? this.loginData.account : null, null).setLoginType(platform);
      // Email and passport-group platforms that useWebLogin does not take open in an in-page dialog. Every other
      // platform launches a separate activity keyed by the platform code.
      if (!SdkContext.getUserStore().useWebLogin(platform) && (platform.isNtEmail() || platform.isPassportGroup())) {
         LoginFlowFactory.createWithHandler(
                 this.activity, platform, this.pageHost, ld,
                 (new LoginResultHandler(this.activity, false, false)).setLogoutListener(new LoginResultHandler.LogoutListener() {
            @Override
            public void onUserLogout() {
               if (AccountBindFragment.this.loginData != null && AccountBindFragment.this.loginData.getCallback() != null) {
                  AccountBindFragment.this.loginData.getCallback().onUserLogout();
               }

            }
         })).start();
      } else {
         // The platform code selects the auth page in the started activity, and the login data
         // goes with it.
         ActivityNavigator.startPageAccountAuthNext(this.activity, platform.getCode(), ld);
      }

   }

   /**
    * Always runs an in-page flow through LoginFlowFactory, whatever useWebLogin says, and passes
    * no account in the login data.
    */
   private void startLoginFlow(ActionType type, final LoginPlatform platform) {
      TransmissionData.LoginData ld = new TransmissionData.LoginData(type,
              null).setLoginType(platform);
      // The handler forwards a logout to the login callback only when loginData and its callback
      // exist.
      LoginResultHandler resultHandler = (new LoginResultHandler(this.activity, false, false)).setLogoutListener(new LoginResultHandler.LogoutListener() {
         @Override
         public void onUserLogout() {
            if (AccountBindFragment.this.loginData != null && AccountBindFragment.this.loginData.getCallback() != null) {
               AccountBindFragment.this.loginData.getCallback().onUserLogout();
            }

         }
      });
      LoginFlowFactory.createWithHandler(this.activity, platform, this.pageHost, ld, resultHandler).start();
   }

   static {
      // Fixed to BIND_USER. It tags cancel and logout events, while doBind chooses its own action
      // on each call.
      BIND_ACTION = ActionType.BIND_USER;
   }
}
