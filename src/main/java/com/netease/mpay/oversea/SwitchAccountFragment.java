/*
 * Adds one button for each configured channel that is enabled and is either the guest or a
 * selectable platform. A tap sends the presenter a login request with code 27, marked as an
 * account switch, and tracks the click. When a result comes back with that code, the dialog parses
 * it and, unless the login was cancelled, finishes with it through the login data's callback.
 */
package com.netease.mpay.oversea;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;

/**
 * The user centre's switch tab: the config's login channels; a tap asks the screen (LoginPage) to
 * log in with that channel as an account switch, whose result ends the switch.
 */
public class SwitchAccountFragment extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_switch, container, false);
        ((TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title)).setText(tab.text);
        LinearLayout entries = view.findViewById(R.id.netease_mpay_oversea__uc_entries);
        // The store hands back untyped items, so each one is cast to a ChannelConfig.AccountEntry.
        for (Object item : SdkContext.getUserStore().getChannels()) {
            final ChannelConfig.AccountEntry channel = (ChannelConfig.AccountEntry) item;
            // Disabled channels, and platforms that are neither the guest nor selectable, get no
            // button.
            if (!channel.enabled || !(LoginPlatform.GUEST == channel.platform || LoginPlatform.isSelectable(channel.platform))) {
                continue;
            }
            Button button = new Button(activity);
            // The label is the text of LoginChannelButtons' info for the platform.
            button.setText(LoginChannelButtons.loginChannelInfo(activity, channel.platform, true).getText());
            button.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    // 27 is also the request code that onActivityResult checks, so both places
                    // must change together; the LoginData marks this login as SWITCH_ACCOUNT.
                    presenter.send(new LoginRequestConfig(27, channel.platform,
                            new TransmissionData.LoginData(ActionType.SWITCH_ACCOUNT, null)));
                    // The click is tracked under the platform's enum name.
                    OverseaTracker.getInstance().logViewClicked(v.getContext(), channel.platform.name());
                }
            });
            entries.addView(button);
        }
        return view;
    }

    @Override
    public String getTrackName() {
        return "switch";
    }

    /** The channel's login (request 27) ends the switch: its result, but for a cancel, goes to the switch's caller. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code give null and are ignored.
        LoginResultHandler.ResultEvent result = 27 == requestCode ? dialog.parseResult(data) : null;
        // A cancelled login leaves the dialog unfinished, so another channel can still be tapped.
        if (result != null && LoginResultHandler.EventType.CANCEL != result.type) {
            dialog.finishWithResult(result, loginData.getCallback());
        }
    }
}
