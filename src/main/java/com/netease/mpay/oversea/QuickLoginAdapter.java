/*
 * Feeds a RecyclerView with saved accounts for quick login. Each element of the accounts list is
 * an AccountItem. onCreateViewHolder inflates a row with an AccountViewHolder that shares the
 * adapter's listener. bindItem fills in the channel icon, nickname, server and role, and forwards
 * row and delete taps to that listener with the bound position. Taps are dropped when no listener
 * was given.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;

import java.util.ArrayList;

public class QuickLoginAdapter extends RecyclerView.Adapter {
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        @Nullable AccountActionListener listener;
        private ImageView avatarImage; //  login chanel
        private TextView serverText; //      server space
        private TextView roleText;   //      role space
        private ImageView deleteButton;
        private TextView accountText;

        public AccountViewHolder(View itemView, @Nullable AccountActionListener listener) {
            super(itemView);
            this.listener = listener;
            accountText = itemView.findViewById(R.id.netease_mpay_oversea__account);
            serverText = itemView.findViewById(R.id.netease_mpay_oversea__server);
            roleText = itemView.findViewById(R.id.netease_mpay_oversea__role);
            avatarImage = itemView.findViewById(R.id.netease_mpay__login_user_avatar);
            deleteButton = itemView.findViewById(R.id.netease_mpay_oversea__delete);
            // Read once when the holder is created. When showDetails is false, the server and role
            // views stay GONE for this holder's whole life.
            if(!SdkContext.getUserStore().getDisplayConfig().showDetails){
                serverText.setVisibility(View.GONE);
                roleText.setVisibility(View.GONE);
            }
        }

        void bindItem(@NonNull Context context, int position, @NonNull final QuickLoginAdapter.AccountItem item) {
            LoginChannelButtons.ChannelButtonInfo btnInfo = LoginChannelButtons.loginChannelInfo(
                    context,
                    item.platform,
                    true);
            avatarImage.setImageDrawable(btnInfo.getIcon());
            AccountRecord accountInfo = item.info;
            accountText.setText(accountInfo.nickName);
            // Only unselected items get server and role text, formatted as the label, a colon, two
            // spaces and the value, for example "label:  value".
            if (!item.selected) {
                String server = PluginHelper.getString(context, R.string.netease_mpay_oversea__quick_login_server);
                String role = PluginHelper.getString(context, R.string.netease_mpay_oversea__quick_login_role);
                /* server space and role space set text here */
                serverText.setText(server + ":  " + accountInfo.serverName);
                roleText.setText(role + ":  " + accountInfo.roleName);
            }
            deleteButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    // Passes the position captured at bind time, not a fresh adapter position.
                    listener.onDeleteAccount(position, item.info);
                    OverseaTracker.getInstance().logViewClicked(v.getContext(), "delete");
                }
            });
            itemView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    listener.onSelectAccount(position, item.info);
                    // The click is logged under the account's sdkUid instead of a fixed view name.
                    OverseaTracker.getInstance().logViewClicked(v.getContext(), item.info.sdkUid);
                }
            });
        }

    }

    /**
     * Row model; bindItem reads info, selected and platform.
     */
    public static class AccountItem {
        public AccountRecord info;
        public boolean selected = false;
        public LoginPlatform platform;
        public AccountModes.Mode loginMode = AccountModes.Mode.NORMAL;
        public boolean disabled = false;
    }

    public interface AccountActionListener {
        void onSelectAccount(int index, AccountRecord account);
        void onDeleteAccount(int index, AccountRecord account);
    }
    private Activity activity;
    private AccountActionListener accountListener;
    private ArrayList accounts;
    public QuickLoginAdapter(Activity activity, ArrayList accounts, AccountActionListener listener) {
        this.activity = activity;
        this.accountListener = listener;
        this.accounts = accounts;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return null == this.accounts ? 0 : this.accounts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders come only from onCreateViewHolder, so the cast to AccountViewHolder holds.
        onBindViewHolder((AccountViewHolder)holder, position);
    }

    public void onBindViewHolder(AccountViewHolder holder, int position) {
        // The raw list must contain AccountItem objects; any other element throws
        // ClassCastException here.
        AccountItem item = (AccountItem) accounts.get(position);
        holder.bindItem(activity, position, item);
    }


    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.netease_mpay_oversea__passport_quick_login_item, parent, false);
        return new AccountViewHolder(view, accountListener);
    }
}
