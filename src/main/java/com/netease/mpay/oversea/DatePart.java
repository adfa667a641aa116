/*
 * Immutable value: the shown text and the sent text are kept apart, so the label on screen can
 * differ from what a request carries.
 */
package com.netease.mpay.oversea;

/** One part of a date (year, month or day): its number, the text shown and the text sent. */
public class DatePart {
    public final int type;
    public final int value;
    public final String displayText;
    public final String rawText;

    public DatePart(int type, int value, String displayText, String rawText) {
        this.type = type;
        this.value = value;
        this.displayText = displayText;
        this.rawText = rawText;
    }
}
