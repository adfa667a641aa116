/*
 * RecyclerView adapter for security-mail entries. Each list item is cast to LoginViewModel and
 * bound to a row inflated from the entry layout. The row shows the model's channel as its title
 * and applies its layout background to the icon. On click it runs the model's clickAction and then
 * logs the click under the model's gameId.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SecurityMailAdapter extends RecyclerView.Adapter<SecurityMailAdapter.EntryViewHolder> {

    /**
     * Raw list: every element must be a LoginViewModel, or onBindViewHolder throws
     * ClassCastException.
     */
    private ArrayList items;
    private Context context;

    public SecurityMailAdapter(Context context, ArrayList items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        LoginViewModel model = (LoginViewModel) items.get(position);
        holder.bind(model);
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context must be an Activity, because inflation goes through its layout inflater; any
        // other context fails the cast.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout
                .netease_mpay_oversea__security_mail_entry_item, parent, false);
        EntryViewHolder holder =  new EntryViewHolder(view);
        return holder;
    }

    public static class EntryViewHolder extends  RecyclerView.ViewHolder {

        View itemView;
        ImageView iconView;
        View enterView;
        TextView titleView;

        public EntryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.iconView = itemView.findViewById(R.id.netease_mpay_oversea__icon);
            this.enterView = itemView.findViewById(R.id.netease_mpay_oversea__enter);
            this.titleView = itemView.findViewById(R.id.netease_mpay_oversea__title);

            // The ripple is set once per holder in its constructor, so recycled rows keep it.
            UiUtils.setRippleBackgroundWithColor(this.itemView.getBackground(),
                    this.itemView,
                    itemView.getContext().getResources().getColor(R.color.netease_mpay_oversea__usercenter_entry_ripple));
        }

        public void bind(final LoginViewModel model) {
            this.itemView.setEnabled(true);
            this.titleView.setText(model.channel);
            model.pageLayout.applyBackground(iconView, 0, 0);

            // Each bind replaces the previous listener, so a recycled row acts on its current
            // model. The click is logged even when clickAction is null.
            this.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    View.OnClickListener clickAction = model.clickAction;
                    if (clickAction != null) {
                        clickAction.onClick(view);
                    }
                    OverseaTracker.getInstance().logViewClicked(itemView.getContext(), model.gameId);
                }
            });
        }
    }
}
