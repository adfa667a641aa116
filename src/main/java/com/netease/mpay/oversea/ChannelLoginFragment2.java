/*
 * Builds the channel-selection login page: it inflates a layout, adds one button per available
 * login channel, and shows a last-login shortcut that reports a LoginPlatform back through
 * pageParam.channelListener. The close button, back navigation when the current login type is not
 * allowed, and the case where no channels exist all send the same cancel event, created in
 * createView, to that listener. The shortcut offers quick login when quick login is enabled and a
 * record exists. When quick login is disabled, it offers the stored last login type if that
 * channel is allowed and available.
 */
package com.netease.mpay.oversea;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;
import com.netease.mpay.oversea.ui.LoginChannelFragment;
import com.netease.mpay.oversea.ui.LoginResultHandler;

import java.util.ArrayList;

public class ChannelLoginFragment2 extends BaseFragment {

    /**
     * Cancel event built in createView and sent to channelListener whenever the page is left
     * without choosing a channel; it is null until createView runs.
     */
    private LoginResultHandler.ResultEvent channelAdapter;
    private View lastLoginView;

    /**
     * Platform the shortcut launches: read from the login store in setupChannels and replaced by
     * QUICK_LOGIN when the quick-login shortcut is shown.
     */
    private LoginPlatform lastLoginType;

    /**
     * The page name is set only on an MpayActivity, and the page switch is logged only when
     * activity is non-null.
     */
    private void trackPage() {
        if  (activity instanceof  MpayActivity) {
            ((MpayActivity) activity).setPageName("channel_login");
        }

        if(activity != null) {
            OverseaTracker.getInstance().logPageSwitch(activity, "channel_login");
        }
    }

    @Override
    public String getTrackName() {
        return "channel_login";
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Runs only when the page becomes hidden. With quick login enabled, the shortcut is hidden
        // if the record has no enabled account and shown otherwise; lastLoginType itself is not
        // updated here.
        if(!visible) {
            if (SdkContext.getUserStore().getQuickLoginConfig().enabled) {
                RecordStore record = new AccountInfoRequest(activity, appId).getRecordStore();
                if (record.noEnabledAccount()) {
                    if (lastLoginView != null) {
                        lastLoginView.setVisibility(View.GONE);
                    }
                } else {
                    if (lastLoginView != null) {
                        lastLoginView.setVisibility(View.VISIBLE);
                    }
                }
            }
            trackPage();
        }
    }

    @Override
    public boolean allowsBack() {
        // Back is always allowed. When the current login type is not an allowed channel, the
        // cancel event is delivered to the listener first.
        if(SdkContext.getInstance().isChannelAllowed(loginData.getLoginType().getCode())) {
            return true;
        }
        else if (pageParam.channelListener != null) {
            pageParam.channelListener.onResultReceived(channelAdapter);
        }
        return true;
    }

    /**
     * Maps the anchor-mode integer resource to a Gravity, e.g. mode 3 gives END|TOP; any value not
     * listed, including 8, keeps the default BOTTOM|CENTER_HORIZONTAL.
     */
    public int getAnchorGravity() {
        int gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        Resources r = activity.getResources();
        switch(r.getInteger(R.integer.netease_mpay_oversea__channel_login_anchor_mode)){
            case 1:
                gravity = Gravity.START|Gravity.TOP;
                break;
            case 2:
                gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
                break;
            case 3:
                gravity = Gravity.END|Gravity.TOP;
                break;
            case 4:
                gravity = Gravity.START|Gravity.CENTER_VERTICAL;
                break;
            case 5:
                gravity = Gravity.CENTER;
                break;
            case 6:
                gravity = Gravity.END|Gravity.CENTER_VERTICAL;
                break;
            case 7:
                gravity = Gravity.BOTTOM|Gravity.START;
                break;
            case 9:
                gravity = Gravity.BOTTOM|Gravity.END;
                break;
        }
        return gravity;
    }

    public boolean isLandscape() {
        Resources r = activity.getResources();
        return r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.netease_mpay_oversea__channel_login_home, parent, false);
        // channelAdapter must exist before setupChannels runs, since the close button and the
        // empty-channel path both pass it to the listener.
        this.channelAdapter = new LoginResultHandler.CancelEvent(ActionType.LOGIN_BIND);

        setupChannels((ViewGroup) fragmentView);
        return fragmentView;
    }

    public void setupChannels(ViewGroup container) {
        View closeButton = container.findViewById(R.id.netease_mpay_oversea__close);
        if(null != closeButton) {
            // INVISIBLE, unlike GONE, keeps the close button's layout space while hiding it
            // whenever the current login type is an allowed channel.
            closeButton.setVisibility(SdkContext.getInstance().isChannelAllowed(loginData.getLoginType().getCode()) ? View.INVISIBLE : View.VISIBLE);
            closeButton.setOnClickListener(new UiUtils.DebouncedClickListener(){
                protected void onDebouncedClick(View view) {
                    if (pageParam.channelListener != null) {
                        pageParam.channelListener.onResultReceived(channelAdapter);
                    }
                }
            });
        }

        setupPrivacy(container);

        ArrayList channelButtons = new ArrayList();
        ArrayList<ChannelConfig.AccountEntry> userChannels = SdkContext.getUserStore().getChannels();
        boolean landscape = isLandscape();
        PluginHelper.getDimensionByName("netease_mpay_oversea__channel_item_anchor_x");
        PluginHelper.getDimensionByName("netease_mpay_oversea__channel_item_anchor_y");
        int dist = PluginHelper.getDimensionByName("netease_mpay_oversea__spacing_5");
        LinearLayout channelContainer = (LinearLayout) container.findViewById(R.id.netease_mpay_oversea__content);
        getAnchorGravity();
        channelButtons.addAll(LoginChannelFragment.buildChannels(activity, appId, userChannels, true, landscape));
        // With no user channels, or when buildChannels yields no buttons, the page reports cancel
        // at once instead of showing an empty list.
        if (null == userChannels || userChannels.isEmpty() || channelButtons.isEmpty()) {
            if (pageParam.channelListener != null) {
                pageParam.channelListener.onResultReceived(channelAdapter);
            }
        } else {
            int channelCount = channelButtons.size();
            ChannelLoginAdapter loginAdapter = new ChannelLoginAdapter(activity, landscape, channelButtons, pageParam.channelListener);
            // Items are created in index order 0 to count-1; each call gets the same container,
            // spacing and total count.
            for (int idx = 0; idx < channelCount; ++idx) {
                loginAdapter.createItemView(idx, channelContainer, dist, channelCount);
            }
        }

        lastLoginView = container.findViewById(R.id.netease_mpay_oversea__channel_login_last);
        
        // Default shortcut target from the stored login type; the quick-login branch below may
        // replace it.
        lastLoginType = new AccountInfoRequest(activity, appId).getLoginStore().getLoginType();
        if (SdkContext.getUserStore().getQuickLoginConfig().enabled) {
            RecordStore record = new AccountInfoRequest(activity, appId).getRecordStore();
            // Quick login takes the shortcut only when the record store has a quick-login entry;
            // otherwise the shortcut is hidden even if a last login type is stored.
            if (record.hasQuickLogin()) {
                LoginChannelButtons.ChannelButtonInfo button = LoginChannelButtons.switchChannelInfo(activity, LoginPlatform.QUICK_LOGIN, true);
                TextView textView = (TextView) container.findViewById(R.id.netease_mpay_oversea__channel_login_last_text);
                ImageView imageView = (ImageView) container.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon);
                if (textView != null) {
                    textView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__quick_login));
                }
                if (imageView != null) {
                    imageView.setImageDrawable(button.getIcon());
                }
                if (lastLoginView != null) {
                    lastLoginView.setVisibility(View.VISIBLE);
                    // lastLoginType becomes QUICK_LOGIN only when the shortcut view exists, which
                    // is the only case in which it can be clicked.
                    lastLoginType = LoginPlatform.QUICK_LOGIN;
                }
            } else {
                if (lastLoginView != null) {
                    lastLoginView.setVisibility(View.GONE);
                }
            }
        } else {

            // All four checks must pass: e.g. a stored type that isChannelAllowed rejects, or one
            // the user store reports unavailable, hides the shortcut.
            if (null != lastLoginType
                    && LoginPlatform.UNKNOWN != lastLoginType
                    && SdkContext.getInstance().isChannelAllowed(lastLoginType.getCode())
                    && SdkContext.getUserStore().isChannelAvailable(lastLoginType)) {
                if (lastLoginView != null) {
                    lastLoginView.setVisibility(View.VISIBLE);
                }

                LoginChannelButtons.ChannelButtonInfo buttonInfo = LoginChannelButtons.switchChannelInfo(activity, lastLoginType, true);
                TextView textView = (TextView) container.findViewById(R.id.netease_mpay_oversea__channel_login_last_text);
                ImageView imageView = (ImageView) container.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon);
                if (textView != null) {
                    textView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_channel_last_login));
                }
                if (imageView != null) {
                    imageView.setImageDrawable(buttonInfo.getIcon());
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


        // The listener reads lastLoginType at click time, so it uses whichever value the branches
        // above left. The tracking key is the quick-login key or "last_login" accordingly.
        if (lastLoginView !=null) {
            lastLoginView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View view) {
                    if (pageParam.channelListener != null) {
                        pageParam.channelListener.onChannelSelected(lastLoginType);
                    }
                    OverseaTracker.getInstance().logViewClicked(activity, lastLoginType == LoginPlatform.QUICK_LOGIN ? OverseaTracker.TrackerKeys.QUICK_LOGIN_KEY : "last_login");
                }
            });
        }
    }
}
