package com.netease.mpay.oversea;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Sends link clicks through UiUtils.DebouncedClickListener, so any click handling it applies also covers spans.
 */
public abstract class ClickableLinkSpan extends ClickableSpan {
    private final View.OnClickListener clickListener = new UiUtils.DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            onLinkClick(v);
        }
    };
    @Override
    public void onClick(View widget) {
        clickListener.onClick(widget);
    }

    protected abstract void onLinkClick(View v);
}
