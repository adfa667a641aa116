/*
 * Static text helpers with no shared state: a character check and a digest for passwords, colour
 * and tap spans over parts of a message, a shrink loop that fits a label to its measured width,
 * and query-string appending. fitText depends on the view already having been laid out, because it
 * reads the view's width.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Text helpers of the account pages: the password rule and encoding, highlighted and tappable
 * parts of a message, labels fitted to their view, and query parameters added to a page's URL.
 */
public abstract class PasswordValidator {
    /** The smallest size, in sp, a fitted label is shrunk to. */
    private static final float MIN_TEXT_SP = 8f;

    /** Printable ASCII without spaces; the length rule is the page's own. */
    public static boolean isValid(String password) {
        // matches needs the whole string to fit and '+' needs at least one character, so null, an
        // empty string, and any space or non-ASCII character fail.
        return password != null && password.matches("[\\x21-\\x7e]+");
    }

    /** The password as sent to the server: the hex MD5 of its UTF-8 bytes. */
    public static String encode(String password) {
        // password must not be null.
        return DigestUtils.bytesToHex(DigestUtils.md5(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The text with the first occurrence of each part in its colour (colors[i]) and, where spans
     * are given, tappable (spans[i]).
     */
    public static SpannableString highlightText(String text, int[] colors, String[] parts, ClickableSpan[] spans) {
        SpannableString spannable = new SpannableString(text);
        for (int i = 0; i < parts.length; i++) {
            // Only the first occurrence is styled; a part that is null, empty or not found is
            // skipped without using its colour or its span.
            int start = TextUtils.isEmpty(parts[i]) ? -1 : text.indexOf(parts[i]);
            if (start < 0) {
                continue;
            }
            int end = start + parts[i].length();
            // Colours clamp to the last entry: with two colours and three parts, the third part
            // uses colors[1]. colors must hold at least one entry.
            spannable.setSpan(new ForegroundColorSpan(colors[Math.min(i, colors.length - 1)]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (spans != null && i < spans.length && spans[i] != null) {
                spannable.setSpan(spans[i], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /** Shrinks the view's text size until the label fits its width on one line. */
    public static void fitText(Context context, String text, TextView view) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (TextUtils.isEmpty(text) || width <= 0) {
            return;
        }
        // The floor is converted to pixels so it can be compared with getTextSize, which is in
        // pixels.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SP, context.getResources().getDisplayMetrics());
        float size = view.getTextSize();
        // Each step shrinks the size by one pixel and measures again with the view's paint, which
        // setTextSize updates; the last step can go below the floor by less than a pixel.
        while (size > min && view.getPaint().measureText(text) > width) {
            size -= 1;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /** The URL with the parameters added to its query. */
    public static String appendParams(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        // Example: "p" with a=1 and then b=null gives "p?a=1&b=", and a URL that already has '?'
        // goes on with '&'. The parameter order follows the map's iteration order.
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            try {
                builder.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            separator = '&';
        }
        return builder.toString();
    }
}
