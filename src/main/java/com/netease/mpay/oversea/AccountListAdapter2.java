/*
 * Shows accounts in a RecyclerView, with each row inflated from the layout id given to the
 * constructor and bound from the AccountItem at its position in the list. The editable flag and
 * listener go to each AccountViewHolder when it is created, and the viewMode and position go to it
 * on every bind. The listener's methods take a viewMode and an AccountRecord.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AccountListAdapter2 extends RecyclerView.Adapter<AccountViewHolder> {
    private Context context;
    /**
     * Raw list whose elements must all be AccountItem, because onBindViewHolder casts each one.
     */
    private ArrayList items;
    private OnItemActionListener listener;
    private int layoutId;
    private int viewMode;
    private boolean editable;

    public AccountListAdapter2(Context context, int layoutId, int viewMode, boolean editable, ArrayList data, OnItemActionListener listener) {
        this.context = context;
        this.items = data;
        this.listener = listener;
        this.layoutId = layoutId;
        this.viewMode = viewMode;
        this.editable = editable;
    }

    public enum ItemMode {
        NORMAL,
        NORMAL_ALL,
        EDITOR
    }

    public static class AccountItem {
        public AccountRecord account;
        public boolean selected = false;
        public LoginPlatform platform;
        public ItemMode mode = ItemMode.NORMAL;
        public boolean deletable = false;
        /** Only the account's name: no server and role lines. */
        public boolean simpleMode = false;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, final int position) {
        AccountItem item = (AccountItem) items.get(position);
        holder.bind(context, viewMode, position, item);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from the context, so the adapter must be built with an Activity or
        // this cast throws ClassCastException.
        View view = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
        return new AccountViewHolder(view, editable, listener);
    }

    public interface OnItemActionListener {
        void onAccountSelected(int viewMode, AccountRecord account);

        void onAccountDeleted(int viewMode, AccountRecord account);
    }
}
