/*
 * Rebuilds a row of tab buttons each time a NavigationState event arrives, with one button for
 * each configured tab key that has a page in the state's extras. Tapping a button swaps the shown
 * page through the page host and logs the tap under the page's key. Events of other types, and any
 * event that arrives before the view exists, go to the base class.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The user centre's account page: one button for each tab of the loaded tab config. LoginPage
 * sends the NavigationState when the config is in; a tap shows that tab's page.
 */
public class NavigationFragment extends BaseFragment {
    private LinearLayout tabsView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__uc_navigation, container, false);
        tabsView = view.findViewById(R.id.netease_mpay_oversea__uc_tabs);
        return view;
    }

    @Override
    public boolean onClientReceive(ClientEvent event, BaseResult data) {
        if (!(data instanceof NavigationState) || tabsView == null) {
            return super.onClientReceive(event, data);
        }
        NavigationState state = (NavigationState) data;
        // Old buttons are cleared first, so a state with no config or no extras leaves an empty
        // row and still counts as handled.
        tabsView.removeAllViews();
        if (state.getConfig() == null || state.getExtras() == null) {
            return true;
        }
        for (String key : state.getConfig().tabs) {
            // Extras map tab keys to page models, and a key with no model gets no button, so the
            // row can hold fewer buttons than the config has tabs.
            final LoginViewModel page = (LoginViewModel) state.getExtras().get(key);
            if (page == null) {
                continue;
            }
            Button button = new Button(activity);
            button.setText(page.channel);
            // Only the button whose key equals the state's tab is shown as selected.
            button.setSelected(key.equals(state.getTab()));
            button.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    pageHost.showPage(page);
                    OverseaTracker.getInstance().logViewClicked(v.getContext(), page.getConfig().key);
                }
            });
            tabsView.addView(button);
        }
        return true;
    }

    @Override
    public String getTrackName() {
        return "navigation";
    }
}
