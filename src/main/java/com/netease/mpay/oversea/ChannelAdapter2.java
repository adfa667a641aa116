/*
 * RecyclerView adapter that shows a list of login channel buttons and reports taps back by
 * channel. onCreateViewHolder inflates the given layout with the host Activity's inflater.
 * onBindViewHolder takes the item at that position as a LoginChannelButtons and passes it to the
 * holder. The holder sets the icon background, label text, fitted size and text colour from the
 * item's ChannelBadge payload. A debounced tap on the row passes the item's channel to the
 * OnItemClickListener that all rows share.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;

import java.util.ArrayList;

public class ChannelAdapter2 extends RecyclerView.Adapter {

    /**
     * This is a raw list. Each element must be a LoginChannelButtons whose payload is a
     * LoginChannelButtons.ChannelBadge, or the casts during binding throw ClassCastException.
     */
    private ArrayList items;
    private int layoutId;
    private Context context;
    private OnItemClickListener listener;

    public ChannelAdapter2(Context context, int layoutId, ArrayList items, OnItemClickListener listener) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { onBindViewHolder((ChannelViewHolder) holder, position); }

    public void onBindViewHolder(ChannelViewHolder holder, final int position) {
        final LoginChannelButtons data = (LoginChannelButtons) items.get(position);
        holder.bind(data, listener);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The context must be an Activity, because the inflater comes from it and any other
        // Context fails this cast. Passing false gives the view the parent's layout params without
        // attaching it, which RecyclerView expects.
        View v = ((Activity) context).getLayoutInflater().inflate(layoutId, viewGroup, false);
        return new ChannelViewHolder(context, v);
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private View itemView;
        private ImageView icon;
        private TextView label;

        public ChannelViewHolder(Context context, View v) {
            super(v);
            this.context = context;
            itemView = v;
            icon = (ImageView) v.findViewById(R.id.netease_mpay_oversea__channel_background);
            label = (TextView) v.findViewById(R.id.netease_mpay_oversea__channel_text);
        }

        void bind(final LoginChannelButtons channelButtons, final OnItemClickListener listener) {
            UiUtils.setChannelBackground(channelButtons.channel, ((LoginChannelButtons.ChannelBadge)channelButtons.payload).button.getIcon(), icon);
            String buttonLabel = ((LoginChannelButtons.ChannelBadge)channelButtons.payload).button.getText();
            label.setText(buttonLabel);
            PasswordValidator.fitText(context, buttonLabel, label);
            label.setTextColor(((LoginChannelButtons.ChannelBadge)channelButtons.payload).button.getTextColor());
            // A fresh listener is set on every bind, so a recycled row reports the channel of the
            // item it shows now, not an earlier one.
            itemView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    // With a null listener, taps do nothing instead of failing.
                    if (listener != null) {
                        listener.onItemClick(channelButtons.channel);
                    }
                }
            });
        }

    }

    public interface OnItemClickListener {
        public abstract void onItemClick(LoginPlatform channel);
    }
}
