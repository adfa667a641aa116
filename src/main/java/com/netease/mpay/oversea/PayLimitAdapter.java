/*
 * Shows description items as key/value rows in a RecyclerView. Each row inflates one item layout,
 * and its holder puts an item's first column in the key view and its second in the value view. The
 * list is untyped, and each element is cast to LoginNoticeConfig.DescItem when bound, so any other
 * type throws ClassCastException. A null list shows zero rows.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PayLimitAdapter extends RecyclerView.Adapter<PayLimitAdapter.PayLimitViewHolder> {
    private final Context context;
    private ArrayList items;

    /**
     * The list is kept by reference, so later changes to it show up without any notify call only
     * if one is made elsewhere.
     */
    PayLimitAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public static class PayLimitViewHolder extends  RecyclerView.ViewHolder {
        private final TextView keyView;
        private final TextView valueView;

        public PayLimitViewHolder(View itemView) {
            super(itemView);

            keyView = itemView.findViewById(R.id.netease_mpay_oversea__lvu_key);
            valueView = itemView.findViewById(R.id.netease_mpay_oversea__lvu_value);
        }

        void bind(LoginNoticeConfig.DescItem item) {
            keyView.setText(item.col1);
            valueView.setText(item.col2);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public PayLimitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context must be an Activity for its inflater to be used; any other Context throws
        // ClassCastException here.
        View itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.netease_mpay_oversea__lvu_pay_limit_item, parent, false);
        PayLimitViewHolder viewHolder = new PayLimitViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PayLimitViewHolder holder, int position) {
        holder.bind((LoginNoticeConfig.DescItem) this.items.get(position));
    }
}
