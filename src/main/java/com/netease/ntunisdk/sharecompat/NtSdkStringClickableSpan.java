/*
 * Listener that NtSdkTagParser calls with the tapped piece, so the receiver can read its href and
 * other attributes.
 */
package com.netease.ntunisdk.sharecompat;

import android.view.View;

/**
 * Told when the user taps a piece of rich text that carries an href.
 */
public interface NtSdkStringClickableSpan {

    void onClick(View widget, NtSdkTagParser.NtSdkString ntSdkString);
}
