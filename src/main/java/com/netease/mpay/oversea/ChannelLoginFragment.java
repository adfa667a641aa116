/*
 * Shows the login-channel chooser: a grid of channel buttons, a back button, a restore-account
 * icon and a shortcut row for the last or quick login. createView inflates the layout, builds the
 * cancel event kept in pageItem and calls initView, which wires the header views, fills the grid
 * through setupItems and then runs setupLastLogin. User choices go to pageParam.channelListener,
 * either as the selected LoginPlatform or as a cancel event when the page is dismissed. When the
 * page is hidden, onVisibilityChanged re-checks the shortcut row and reports a page view.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;
import com.netease.mpay.oversea.ui.LoginChannelFragment;
import com.netease.mpay.oversea.ui.LoginResultHandler;

import java.util.ArrayList;

public class ChannelLoginFragment
        extends BaseFragment {
    /**
     * Shortcut row for a previous or quick login. It is null when the layout lacks it, and
     * onVisibilityChanged shows or hides it again later.
     */
    private View lastLoginView;

    /**
     * Platform sent to the listener when the shortcut is tapped. It starts as the stored last
     * login type and becomes QUICK_LOGIN when quick login is enabled and a record has it.
     */
    private LoginPlatform selectedLoginType;

    /**
     * Cancel event for LOGIN_BIND, created in createView before initView so that the back button
     * and allowsBack can send it.
     */
    private LoginResultHandler.ResultEvent pageItem;

    /**
     * Fills the shortcut row and picks which platform it stands for, then attaches one click
     * handler that reads selectedLoginType at tap time.
     */
    private void setupLastLogin(final ViewGroup rootView) {

        // Without this row the page has no shortcut, and the rest of the setup is skipped.
        lastLoginView = rootView.findViewById(R.id.netease_mpay_oversea__channel_login_last);

        if (lastLoginView == null) {
            return;
        }

        // Starts from the last login type saved in the login store; the quick-login branch below
        // may replace it.
        selectedLoginType = new AccountInfoRequest(activity, appId).getLoginStore().getLoginType();

        // When quick login is enabled it takes precedence, and the last login type is never
        // offered, even if no quick-login record exists.
        if ((SdkContext.getUserStore().getQuickLoginConfig().enabled)) {

            RecordStore account = new AccountInfoRequest(activity, appId).getRecordStore();

            // Only a stored quick-login record makes the row visible; its label then uses the
            // quick-login string instead of the last-login one.
            if (account.hasQuickLogin()) {
                LoginPlatform loginType = LoginPlatform.QUICK_LOGIN;
                LoginChannelButtons.ChannelButtonInfo channelInfo = LoginChannelButtons.loginChannelInfo(activity, loginType, true);
                TextView textView = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__channel_login_last_text);
                ImageView icon = (ImageView) rootView.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon);
                if (textView != null) {
                    textView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__quick_login));
                }
                if (icon != null) {
                    icon.setImageDrawable(channelInfo.getIcon());
                }
                if (lastLoginView != null) {
                    lastLoginView.setVisibility(View.VISIBLE);
                    selectedLoginType = loginType;
                }
            } else {
                if (lastLoginView != null)
                    lastLoginView.setVisibility(View.GONE);
            }
        } else {
            // The stored type is offered only when it is known, allowed by the SDK context and
            // still available to this user. For example, a stored type missing from the user's
            // channels hides the row.
            if ((selectedLoginType != null) && (LoginPlatform.UNKNOWN != selectedLoginType) &&
                    (SdkContext.getInstance().isChannelAllowed(selectedLoginType.getCode()) && SdkContext.getUserStore().isChannelAvailable(selectedLoginType))) {
                if (lastLoginView != null)
                    lastLoginView.setVisibility(View.VISIBLE);
                LoginChannelButtons.ChannelButtonInfo channelInfo = LoginChannelButtons.loginChannelInfo(activity, selectedLoginType, true);
                TextView textView = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__channel_login_last_text);
                ImageView icon = (ImageView) rootView.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon);

                if (textView != null) {
                    textView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_channel_last_login));
                }
                if (icon != null) {
                    icon.setImageDrawable(channelInfo.getIcon());
                }
                if (lastLoginView != null) {
                    lastLoginView.setVisibility(View.VISIBLE);
                }
            } else {
                if (lastLoginView != null) {
                    lastLoginView.setVisibility(View.GONE);
                }
            }
        }

        if (lastLoginView != null) {
            // Sends whichever platform was chosen above to the listener, then logs the tap.
            lastLoginView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (pageParam.channelListener != null) {
                        pageParam.channelListener.onChannelSelected(selectedLoginType);
                    }

                    // The tracker key tells a quick-login tap apart from a plain last-login tap.
                    OverseaTracker.getInstance().logViewClicked(activity, selectedLoginType == LoginPlatform.QUICK_LOGIN ? OverseaTracker.TrackerKeys.QUICK_LOGIN_KEY : "last_login");
                }
            });
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the view is handed back to the caller.
        View loginView = inflater.inflate(R.layout.netease_mpay_oversea__channel_login_all_home, container, false);
        // Must be set before initView, because the listeners wired there send it.
        pageItem = new LoginResultHandler.CancelEvent(ActionType.LOGIN_BIND);
        initView((ViewGroup) loginView);
        return loginView;
    }

    /**
     * Wires the header views, then the channel grid, then the shortcut row. setupItems runs first,
     * so an empty channel list is reported to the listener before the shortcut is built.
     */
    public void initView(final ViewGroup rootView) {
        Context ctx = rootView.getContext();
        // Without a context no strings can be loaded, so nothing is set up.
        if (ctx == null) {
            return;
        }
        View backButton = rootView.findViewById(R.id.netease_mpay_oversea__back);
        if (backButton != null) {
            // The back button is made INVISIBLE (keeping its space) when the current login type's
            // channel is allowed, and VISIBLE otherwise. Tapping it sends pageItem.
            backButton.setVisibility(SdkContext.getInstance().isChannelAllowed(loginData.getLoginType().getCode()) ? View.INVISIBLE : View.VISIBLE);
            backButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (pageParam.channelListener != null) {
                        pageParam.channelListener.onResultReceived(pageItem);
                    }
                }
            });
        }

        setupPrivacy(rootView);

        TextView titleView = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__channel_login_choose_text);
        if (titleView != null) {
            titleView.setText(PluginHelper.getString(ctx, R.string.netease_mpay_oversea__login_channel_choose_type));
        }

        ImageView restoreAccountView = (ImageView) rootView.findViewById(R.id.netease_mpay_oversea__title_bar_restore_account);
        if (restoreAccountView != null) {
            // Shown when the current login type is unavailable to the user or not allowed by the
            // SDK context. The restore check below can still replace this with GONE.
            restoreAccountView.setVisibility((!SdkContext.getUserStore().isChannelAvailable(loginData.getLoginType())) || (!SdkContext.getInstance().isChannelAllowed(loginData.getLoginType().getCode())) ? View.VISIBLE : View.INVISIBLE);
        }

        // A disabled restore feature overrides the visibility set above and removes the icon from
        // the layout.
        if (SdkContext.getUserStore().isRestoreAccountEnabled()) {
            restoreAccountView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (pageParam.channelListener != null) {
                        pageParam.channelListener.onRestoreAccount();
                    }
                }
            });
        } else {
            restoreAccountView.setVisibility(View.GONE);
        }

        setupItems(rootView, ctx);
        setupLastLogin(rootView);
    }

    /**
     * Always permits back. When the current channel is not allowed, it first reports the cancel
     * event so the listener learns that the page was dismissed.
     */
    @Override
    public boolean allowsBack() {
        if (SdkContext.getInstance().isChannelAllowed(loginData.getLoginType().getCode())) {
            return true;
        }
        if (pageParam.channelListener != null) {
            pageParam.channelListener.onResultReceived(pageItem);
        }
        return true;
    }

    /**
     * The orientation sets the grid's column count in setupItems.
     */
    public boolean isLandscape() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Builds buttons from the user store's channel list. If the grid view, the list or the built
     * buttons are missing or empty, it reports a LOGIN_BIND cancel instead of showing an empty
     * grid.
     */
    private void setupItems(final ViewGroup rootView, final Context context) {
        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.netease_mpay_oversea__channel_login_items);

        ArrayList channels = new ArrayList();
        ArrayList items = SdkContext.getUserStore().getChannels();


        boolean landscape = isLandscape();
        // The raw channel list goes to buildChannels before the emptiness check below; the
        // landscape flag is passed through.
        channels.addAll(LoginChannelFragment.buildChannels(activity, SdkContext.getInstance().getGameId(), items, false, landscape));
        if ((listView == null) || (items == null) || (items.isEmpty()) || (channels.isEmpty())) {
            if (pageParam.channelListener != null) {
                // A new cancel event is sent here, not pageItem.
                pageParam.channelListener.onResultReceived(new LoginResultHandler.CancelEvent(ActionType.LOGIN_BIND));
            }
        } else {

            // The column count is capped at the number of buttons: 3 in landscape, 2 in portrait.
            // For example, one channel in landscape gives a single column, and five channels give
            // three.
            int numColumns = Math.min(channels.size(), landscape ? 3 : 2);
            listView.setLayoutManager(new GridLayoutManager(activity, numColumns));
            int spacing = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_10);
            int spacingHorizontal = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_5);
            // The decoration gets the same column count as the layout manager, together with the
            // two spacing dimensions read above.
            listView.addItemDecoration(new GridSpacingItemDecoration(numColumns, spacing, spacingHorizontal));

            listView.setAdapter(new ChannelAdapter2(
                    context,
                    R.layout.netease_mpay_oversea__channel_login_item,
                    channels, new ChannelAdapter2.OnItemClickListener() {

                // Each grid tap forwards the tapped platform, then logs it under the tracker's
                // name for that platform.
                @Override
                public void onItemClick(LoginPlatform type) {
                    if (pageParam.channelListener != null) {
                        pageParam.channelListener.onChannelSelected(type);
                    }
                    OverseaTracker.getInstance().logViewClicked(activity, OverseaTracker.toLogName(type));
                }
            }));
        }
    }

    /**
     * Only the hidden transition does any work here.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        if (!isVisible) {
            // With quick login enabled, the shortcut row follows whether the record store still
            // has an enabled account. Otherwise its visibility stays as setupLastLogin left it.
            if ((SdkContext.getUserStore().getQuickLoginConfig().enabled)) {

                RecordStore account = new AccountInfoRequest(activity, appId).getRecordStore();

                if (account.noEnabledAccount()) {
                    if (lastLoginView != null)
                        lastLoginView.setVisibility(View.GONE);
                } else {
                    if (lastLoginView != null)
                        lastLoginView.setVisibility(View.VISIBLE);
                }
            }
            // A page view is reported on every hidden transition, whether or not quick login is
            // enabled.
            reportPageView();
        }
    }

    /**
     * Same name that reportPageView uses for the page and the tracker.
     */
    @Override
    public String getTrackName() {
        return "channel_login";
    }

    /**
     * Names the page on MpayActivity hosts and logs a page switch for any non-null activity.
     */
    private void reportPageView() {
        if (activity instanceof MpayActivity) {
            ((MpayActivity) activity).setPageName("channel_login");
        }
        if (activity != null) {
            OverseaTracker.getInstance().logPageSwitch(activity, "channel_login");
        }
    }
}
