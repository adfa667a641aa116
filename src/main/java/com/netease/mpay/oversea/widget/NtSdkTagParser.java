/*
 * Turns a parsed list of tagged pieces into one spannable string on a TextView. Each piece's text
 * is appended in order, a piece with any attribute gets a colour span, and one with an action also
 * gets a click span. The click span routes the tap, by action, to the RichTextView's listener. The
 * colours come from the OnColorReplacement passed in.
 */
package com.netease.mpay.oversea.widget;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * The account pages' rich text: {@code <ntsdk href="..." action="..." color="...">text</ntsdk>}
 * pieces (parsed as share compat's parser does) shown in their colour, each tap handed to the
 * listener method its action names.
 */
public class NtSdkTagParser extends com.netease.ntunisdk.sharecompat.NtSdkTagParser {

    /** Taps on the pieces, by action; a page overrides the ones its text has. */
    public interface OnInnerSpanClickListener {
        /** "outlink"; true when the link was opened. */
        default boolean onOutLinkClicked(String href, String action, String options) {
            // A page that does not override this reports every outside link as not opened.
            return false;
        }

        /** "protocol": an agreement, shown by its title. */
        default void onOpenProtocol(String title, String href, String options) {
        }

        default void onRealnameClicked() {
        }

        default void onUrsRealnameClicked(String href) {
        }

        default void onFFRulesClicked(String href) {
        }
    }

    /** The colour a piece is shown in, from its color attribute (null when it has none). */
    public interface OnColorReplacement {
        int getColor(String color);
    }

    /**
     * Pairs the view that receives the text with the listener that its taps go to.
     */
    public static class RichTextView {
        final TextView textView;
        final OnInnerSpanClickListener listener;

        public RichTextView(TextView textView, OnInnerSpanClickListener listener) {
            this.textView = textView;
            this.listener = listener;
        }
    }

    public static void setNtSdkStrings2TextView(List<NtSdkString> strings, OnColorReplacement colors, final RichTextView richTextView) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean clickable = false;
        for (final NtSdkString string : strings) {
            // The piece's offset before appending, so each span covers exactly this piece's text.
            int start = builder.length();
            builder.append(string.text);
            // A piece with no attributes stays plain text: no colour and no click.
            if (string.attributes.isEmpty()) {
                continue;
            }
            // A piece with attributes but no color attribute still gets a span, in whatever
            // getColor returns for null.
            builder.setSpan(new ForegroundColorSpan(colors.getColor(string.attributes.get("color"))),
                    start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A missing or empty action leaves the piece coloured but not tappable.
            if (!TextUtils.isEmpty(string.attributes.get("action"))) {
                clickable = true;
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Each span captures its own piece, so a tap dispatches that piece's
                        // attributes.
                        dispatch(richTextView.listener, string);
                    }
                }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        richTextView.textView.setText(builder);
        // LinkMovementMethod delivers taps to a ClickableSpan; it is set only when some piece is
        // tappable, so plain text keeps the view's current movement method.
        if (clickable) {
            richTextView.textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static void dispatch(OnInnerSpanClickListener listener, NtSdkString string) {
        String action = string.attributes.get("action");
        String href = string.attributes.get("href");
        String options = string.attributes.get("options");
        // Example: "protocol" passes the piece's visible text as the title. Any action not listed
        // here, "outlink" included, goes to onOutLinkClicked with the action itself, and its
        // boolean result is ignored.
        if ("protocol".equals(action)) {
            listener.onOpenProtocol(string.text, href, options);
        } else if ("realname".equals(action)) {
            listener.onRealnameClicked();
        } else if ("urs_realname".equals(action)) {
            listener.onUrsRealnameClicked(href);
        } else if ("ff_rules".equals(action)) {
            listener.onFFRulesClicked(href);
        } else {
            listener.onOutLinkClicked(href, action, options);
        }
    }
}
