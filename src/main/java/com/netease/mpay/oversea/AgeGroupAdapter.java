/*
 * Shows a list of ConfigEntries.Entry in a RecyclerView, one plain TextView per cell, built in
 * code and not inflated from a layout. A holder is made once per recycled view. Binding sets the
 * entry's value as the text and attaches a new debounced click listener, so a reused cell always
 * reports the entry now bound to it. setItems only swaps the list reference, and the adapter is
 * not notified of the change.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The age groups of the selected region as a grid of tappable labels; a tap hands the group to
 * the listener.
 */
public class AgeGroupAdapter extends RecyclerView.Adapter<AgeGroupAdapter.GroupHolder> {
    static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView label;

        GroupHolder(TextView label) {
            super(label);
            this.label = label;
        }
    }

    private final Activity activity;
    private ArrayList<ConfigEntries.Entry> items;
    private final Callback2<ConfigEntries.Entry> listener;

    public AgeGroupAdapter(Activity activity, ArrayList<ConfigEntries.Entry> items, Callback2<ConfigEntries.Entry> listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public void setItems(ArrayList<ConfigEntries.Entry> items) {
        this.items = items;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView label = new TextView(activity);
        // Full width and wrapped height, so each cell fills the span the layout manager gives it
        // and grows with its text.
        label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setGravity(Gravity.CENTER);
        // The same padding on all four sides, read in pixels from a dimension resource so it
        // scales with screen density.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__spacing_10);
        label.setPadding(padding, padding, padding, padding);
        return new GroupHolder(label);
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        final ConfigEntries.Entry entry = items.get(position);
        holder.label.setText(entry.value);
        holder.label.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                // The entry captured when the cell was bound goes to the listener's onSuccess; the
                // debounced listener keeps rapid double taps from reporting twice.
                listener.onSuccess(entry);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before the groups are known.
        return items == null ? 0 : items.size();
    }
}
