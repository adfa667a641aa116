/*
 * Result page shown after a security-mail action. It takes the title from the tab and chooses a
 * success message and tracking name from pageParam.type. Its confirm button sends
 * FlaggedResult(true) through the presenter when the type is 145, and otherwise returns to the
 * "security_email" page. The click is logged in both cases.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

// safemail-result

public class SecurityMailResultFragment extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_result, container, false);
        ((TextView)view.findViewById(R.id.netease_mpay_oversea__title_bar_title)).setText(tab.text);
        TextView tipsView = (TextView) view.findViewById(R.id.netease_mpay_oversea__tips);
        // Types 103 and 145 share the setting-success text; any other type leaves the tips view
        // with its layout text.
        switch(pageParam.type) {
            case 103:
                tipsView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_setting_success));
                break;
            case 115:
                tipsView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_edit_success));
                break;
            case 133:
                tipsView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_unbind_success));
                break;
            case 145:
                tipsView.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__safe_mail_setting_success));
                break;
            default:
                break;
        }
        Button button = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        button.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // This path needs presenter, which create sets and onDestroy clears.
                if (pageParam.type == 145) {
                    FlaggedResult result = new FlaggedResult(true);
                    presenter.send(result);
                } else {
                    pageHost.showPage(pageHost.getPages().get("security_email"));
                }
                OverseaTracker.getInstance().logViewClicked(button.getContext(), "confirm");
            }
        });
        return view;
    }

    public String getTrackName() {
        // Null when no params are bound yet; a type outside the four handled ones yields an empty
        // string.
        if (pageParam == null) {
            return null;
        }
        switch(pageParam.type) {
            case 103:
            case 145:
                return "set_backup_email_success";
            case 133:
                return "unbind_backup_email_success";
            case 115:
                return "modify_backup_email_success";
        }
        return "";
    }
}
