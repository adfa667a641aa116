/*
 * RecyclerView adapter that shows one login channel button per list entry and reports taps to a
 * listener. Each bind picks one of two looks. The MORE entry shows only a small icon. Any other
 * channel shows a large icon with a fitted, coloured label. Taps go through a debounced listener
 * and pass the entry's channel to the callback. The callback may be null, and then a tap does
 * nothing. The list is kept by reference, so changes to it show once the adapter is notified.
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

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    private final int[] layoutIds = {R.layout.netease_mpay_oversea__passport_login_item, R.layout.netease_mpay_oversea__passport_login_item_small};
    private Context context;
    private ArrayList<LoginChannelButtons> items;
    private OnChannelClickListener listener;

    public interface OnChannelClickListener {
        void onChannelClick(LoginPlatform loginPlatform);
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private ImageView backgroundImage;
        private TextView channelText;
        private View itemView;
        private ImageView smallBackgroundImage;

        public ChannelViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.backgroundImage = (ImageView) view.findViewById(R.id.netease_mpay_oversea__channel_background);
            this.smallBackgroundImage = (ImageView) view.findViewById(R.id.netease_mpay_oversea__channel_background_small);
            this.channelText = (TextView) view.findViewById(R.id.netease_mpay_oversea__channel_text);
        }

        /**
         * The payload is cast to ChannelBadge in both branches, so every entry's payload must be a
         * ChannelBadge or binding throws ClassCastException.
         */
        void bind(final LoginChannelButtons loginChannelButtons, final OnChannelClickListener onChannelClickListener) {
            if (loginChannelButtons.channel == LoginPlatform.MORE) {
                // 0 is View.VISIBLE and 8 is View.GONE. All three views are set on every bind
                // because a recycled holder keeps the visibility left by its previous entry.
                this.smallBackgroundImage.setVisibility(0);
                this.backgroundImage.setVisibility(8);
                this.channelText.setVisibility(8);
                UiUtils.setChannelBackground(loginChannelButtons.channel, ((LoginChannelButtons.ChannelBadge) loginChannelButtons.payload).button.getIcon(), this.smallBackgroundImage);
            } else {
                this.smallBackgroundImage.setVisibility(8);
                this.backgroundImage.setVisibility(0);
                this.channelText.setVisibility(0);
                UiUtils.setChannelBackground(loginChannelButtons.channel, ((LoginChannelButtons.ChannelBadge) loginChannelButtons.payload).button.getIcon(), this.backgroundImage);
                this.channelText.setText(((LoginChannelButtons.ChannelBadge) loginChannelButtons.payload).button.getText());
                PasswordValidator.fitText(this.channelText.getContext(), ((LoginChannelButtons.ChannelBadge) loginChannelButtons.payload).button.getText(), this.channelText);
                this.channelText.setTextColor(((LoginChannelButtons.ChannelBadge) loginChannelButtons.payload).button.getTextColor());
            }
            // A new listener is set on each bind so that a recycled view reports the channel of
            // its current entry, not an earlier one.
            this.itemView.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View view) {
                    OnChannelClickListener onChannelClickListener2 = onChannelClickListener;
                    if (onChannelClickListener2 != null) {
                        onChannelClickListener2.onChannelClick(loginChannelButtons.channel);
                    }
                }
            });
        }
    }

    public ChannelAdapter(Context context, ArrayList<LoginChannelButtons> arrayList, OnChannelClickListener onChannelClickListener) {
        this.context = context;
        this.items = arrayList;
        this.listener = onChannelClickListener;
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null, or this throws.
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder channelViewHolder, int i) {
        channelViewHolder.bind(this.items.get(i), this.listener);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Casts the context to Activity to get its inflater, so the adapter must be built with an
        // Activity context. The same item layout is inflated whatever the view type.
        return new ChannelViewHolder(((Activity) this.context).getLayoutInflater().inflate(R.layout.netease_mpay_oversea__passport_login_item, viewGroup, false));
    }
}
