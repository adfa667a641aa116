/*
 * Builds the home tab's view: the title, the current account's nickname or its uid (hidden when
 * nobody is logged in), and one button for each child key of the tab that the page host knows. A
 * button either hands its page to the page's own login handler or navigates to that page.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The user centre's home tab: the current account and the home entry's child entries; a tap runs
 * the entry's own handler where it has one, else opens its page over home.
 */
public class HomeFragment extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_home, container, false);
        ((TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title)).setText(tab.text);
        LoginInfo account = new AccountInfoRequest(activity, appId).getLoginStore().getCurrentLogin();
        TextView accountView = view.findViewById(R.id.netease_mpay_oversea__account);
        if (account == null) {
            accountView.setVisibility(View.GONE);
        } else {
            accountView.setText(TextUtils.isEmpty(account.nickname) ? account.uid : account.nickname);
        }
        LinearLayout entries = view.findViewById(R.id.netease_mpay_oversea__uc_entries);
        // Buttons follow the order of tab.children; a key with no page in the host's map is
        // skipped, so it gets no button and causes no failure.
        for (String key : tab.children) {
            final LoginViewModel page = pageHost.getPages().get(key);
            if (page == null) {
                continue;
            }
            Button button = new Button(activity);
            button.setText(page.channel);
            button.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    // The handler is checked when the button is tapped, not when it is built.
                    if (page.loginHandler != null) {
                        page.loginHandler.onLoginClick(page);
                    } else {
                        pageHost.navigate(page);
                    }
                }
            });
            entries.addView(button);
        }
        return view;
    }

    @Override
    public String getTrackName() {
        return "home";
    }
}
