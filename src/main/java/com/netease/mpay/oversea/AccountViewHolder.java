/*
 * Fills one account row from an AccountItem and reports taps to the adapter's listener. A tap on
 * the row selects the account, and a tap on the delete button asks to remove it; both are logged
 * to OverseaTracker. viewMode is handed back unchanged with each event.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;

/**
 * A row of AccountListAdapter2: the account's channel icon, name, server and role, and a delete
 * button shown on editable lists.
 */
public class AccountViewHolder extends RecyclerView.ViewHolder {
    private final boolean editable;
    private final AccountListAdapter2.OnItemActionListener listener;
    private final ImageView avatarImage;
    private final TextView accountText;
    private final TextView serverText;
    private final TextView roleText;
    private final ImageView deleteButton;

    public AccountViewHolder(View itemView, boolean editable, AccountListAdapter2.OnItemActionListener listener) {
        super(itemView);
        this.editable = editable;
        this.listener = listener;
        // Every view is looked up without a null check, so the row layout must contain all five
        // ids.
        accountText = itemView.findViewById(R.id.netease_mpay_oversea__account);
        serverText = itemView.findViewById(R.id.netease_mpay_oversea__server);
        roleText = itemView.findViewById(R.id.netease_mpay_oversea__role);
        avatarImage = itemView.findViewById(R.id.netease_mpay__login_user_avatar);
        deleteButton = itemView.findViewById(R.id.netease_mpay_oversea__delete);
    }

    void bind(Context context, final int viewMode, int position, final AccountListAdapter2.AccountItem item) {
        avatarImage.setImageDrawable(LoginChannelButtons.loginChannelInfo(context, item.platform, true).getIcon());
        AccountRecord account = item.account;
        accountText.setText(account.nickName);
        // The labels come from resources and are joined to the record's names, which are "--" when
        // unknown.
        serverText.setText(PluginHelper.getString(context, R.string.netease_mpay_oversea__quick_login_server) + ":  " + account.serverName);
        roleText.setText(PluginHelper.getString(context, R.string.netease_mpay_oversea__quick_login_role) + ":  " + account.roleName);
        // simpleMode hides both the server and role lines, leaving the icon and name.
        serverText.setVisibility(item.simpleMode ? View.GONE : View.VISIBLE);
        roleText.setVisibility(item.simpleMode ? View.GONE : View.VISIBLE);
        // The delete button shows only when the holder is editable and the item is deletable, yet
        // its listener is set in every case.
        deleteButton.setVisibility(editable && item.deletable ? View.VISIBLE : View.GONE);
        // Listeners are replaced on every bind because holders are reused, and each one captures
        // this item and viewMode.
        deleteButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                listener.onAccountDeleted(viewMode, item.account);
                // The tracker logs the tap after the listener has run.
                OverseaTracker.getInstance().logViewClicked(v.getContext(), "delete");
            }
        });
        itemView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                listener.onAccountSelected(viewMode, item.account);
                // A selection is logged under the account's sdkUid instead of a fixed label.
                OverseaTracker.getInstance().logViewClicked(v.getContext(), item.account.sdkUid);
            }
        });
    }
}
