/*
 * Works in two steps. parseNtSdkTags splits a string into pieces, and setNtSdkStrings2TextView
 * joins the pieces into one styled, possibly tappable text on a TextView. The pieces keep their
 * order, so joining their texts gives the input with the tags removed. Tags are found by regular
 * expression, so a tag inside another is not understood as nested.
 */
package com.netease.ntunisdk.sharecompat;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rich text: plain text with pieces marked as {@code <ntsdk href="..." color="ff3366cc">text</ntsdk>}.
 * A marked piece is shown in its colour (hex, with or without '#') and, with an href, can be tapped.
 */
public class NtSdkTagParser {
    /**
     * Group 1 is the attribute text and group 2 the content. The lazy .*? ends each match at the
     * first closing tag, so for an inner tag the outer content stops early. DOTALL lets the
     * content span lines.
     */
    private static final Pattern TAG = Pattern.compile("<ntsdk\\b([^>]*)>(.*?)</ntsdk>", Pattern.DOTALL);
    /**
     * Only double-quoted name="value" pairs are read. Single-quoted or bare values are skipped.
     */
    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    /** One piece of the text; attributes is empty for the text between the tags. */
    public static class NtSdkString {
        public final String text;
        public final Map<String, String> attributes;

        NtSdkString(String text, Map<String, String> attributes) {
            this.text = text;
            this.attributes = attributes;
        }
    }

    /** The view that shows the pieces and the listener of their taps (may be null). */
    public static class RichTextView {
        final TextView textView;
        final NtSdkStringClickableSpan clickableSpan;

        public RichTextView(TextView textView, NtSdkStringClickableSpan clickableSpan) {
            this.textView = textView;
            this.clickableSpan = clickableSpan;
        }
    }

    public static List<NtSdkString> parseNtSdkTags(String text) {
        List<NtSdkString> strings = new ArrayList<>();
        Matcher tag = TAG.matcher(text);
        // end marks where the previous tag finished, so the text before the first tag and between
        // tags becomes plain pieces.
        int end = 0;
        while (tag.find()) {
            // Skips empty gaps, so adjacent tags produce no empty plain pieces.
            if (tag.start() > end) {
                strings.add(new NtSdkString(text.substring(end, tag.start()), new HashMap<String, String>()));
            }
            Map<String, String> attributes = new HashMap<>();
            Matcher attr = ATTR.matcher(tag.group(1));
            while (attr.find()) {
                // A repeated attribute name keeps its last value.
                attributes.put(attr.group(1), attr.group(2));
            }
            // Content is kept as written, including an empty string.
            strings.add(new NtSdkString(tag.group(2), attributes));
            end = tag.end();
        }
        // Adds the text after the last tag. For input without tags this is the whole string as one
        // plain piece, and an empty input yields an empty list.
        if (end < text.length()) {
            strings.add(new NtSdkString(text.substring(end), new HashMap<String, String>()));
        }
        return strings;
    }

    public static void setNtSdkStrings2TextView(List<NtSdkString> strings, final RichTextView richTextView) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean clickable = false;
        for (final NtSdkString string : strings) {
            // Start of this piece, so its spans cover exactly its text.
            int start = builder.length();
            builder.append(string.text);
            String color = string.attributes.get("color");
            if (!TextUtils.isEmpty(color)) {
                // A missing '#' is added first. Color.parseColor reads 6 digits as RRGGBB and 8
                // digits as AARRGGBB, and throws IllegalArgumentException for anything it cannot
                // parse.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor(color.startsWith("#") ? color : "#" + color)),
                        start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A tap handler is attached only when there is a listener and the piece has a
            // non-empty href. A colour alone never makes a piece tappable.
            if (richTextView.clickableSpan != null && !TextUtils.isEmpty(string.attributes.get("href"))) {
                clickable = true;
                // The anonymous span captures this piece, so each tap reports the piece it covers.
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        richTextView.clickableSpan.onClick(widget, string);
                    }
                }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        richTextView.textView.setText(builder);
        // LinkMovementMethod is what routes touches to ClickableSpans. It is only installed when
        // some piece is tappable; otherwise the view's current movement method is left as it is.
        if (clickable) {
            richTextView.textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
