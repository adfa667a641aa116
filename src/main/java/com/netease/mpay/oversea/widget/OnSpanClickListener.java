/*
 * Redeclares the span callbacks without defaults, so an implementer must handle every kind of tap
 * that NtSdkTagParser routes, and it can be passed wherever an OnInnerSpanClickListener is taken.
 */
package com.netease.mpay.oversea.widget;

/**
 * The links of the AAS (anti-addiction) dialog's rich text: the real-name pages, the fatigue rules,
 * a protocol, and an outside link (true when the listener opened it itself).
 */
public interface OnSpanClickListener extends NtSdkTagParser.OnInnerSpanClickListener {
    void onRealnameClicked();

    void onUrsRealnameClicked(String content);

    void onFFRulesClicked(String rules);

    void onOpenProtocol(String name, String url, String extra);

    boolean onOutLinkClicked(String name, String url, String extra);
}
