package com.netease.mpay.oversea;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Sends link clicks through ClickAction, so any click handling it applies also covers spans.
 */
public abstract class ClickableLinkSpan extends ClickableSpan {
    private final View.OnClickListener clickListener = new ClickAction() {
        @Override
        protected void handleClick(View v) {
            onLinkClick(v);
        }
    };
    @Override
    public void onClick(View widget) {
        clickListener.onClick(widget);
    }

    protected abstract void onLinkClick(View v);
}
