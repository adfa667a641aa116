/*
 * Binds a list of channels to rows and routes taps to an AccountListListener as bind or unbind
 * requests. The activity supplies the inflater, and the caller supplies the row layout, which may
 * lack the icon or name view.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;

import java.util.ArrayList;

/**
 * Rows of the bind page: one channel each, its payload a ChannelLaunchParams (icon, name, bound,
 * button enabled). A tap on an unbound row asks to bind it; on a bound row with its button
 * enabled, to unbind it.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.RowHolder> {
    public interface AccountListListener {
        void onBindClick(LoginChannelButtons info);

        void onUnbindClick(LoginChannelButtons info);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        RowHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.netease_mpay_oversea__icon);
            name = itemView.findViewById(R.id.netease_mpay_oversea__nickname);
        }
    }

    private final Activity activity;
    private final int layoutId;
    /**
     * The list is held, not copied, so the caller must call the adapter's notify methods after
     * changing it.
     */
    private final ArrayList<LoginChannelButtons> items;
    private final AccountListListener listener;

    public AccountListAdapter(Activity activity, int layoutId, ArrayList<LoginChannelButtons> items, AccountListListener listener) {
        this.activity = activity;
        this.layoutId = layoutId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(activity.getLayoutInflater().inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final LoginChannelButtons item = items.get(position);
        // payload must be a ChannelLaunchParams, and any other type throws ClassCastException
        // here.
        final LoginChannelButtons.ChannelLaunchParams params = (LoginChannelButtons.ChannelLaunchParams) item.payload;
        // The row layout may omit either view, so each one is set only when it was found.
        if (holder.icon != null) {
            holder.icon.setImageDrawable(params.channelButton.getIcon());
        }
        if (holder.name != null) {
            holder.name.setText(params.text);
        }
        // enabled tells a bound row, visible whether its button may be used.
        holder.itemView.setEnabled(params.visible || !params.enabled);
        // A new listener is set on every bind because holders are reused for other positions, and
        // it captures this row's item and params.
        holder.itemView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                if (!params.enabled) {
                    listener.onBindClick(item);
                } else if (params.visible) {
                    listener.onUnbindClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
