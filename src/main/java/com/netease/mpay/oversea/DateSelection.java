/*
 * Immutable set of the picked year, month and day parts, each with its number and both texts.
 */
package com.netease.mpay.oversea;

/** The date picked in DatePickerDialog. */
public class DateSelection {
    public final DatePart year;
    public final DatePart month;
    public final DatePart day;

    public DateSelection(DatePart year, DatePart month, DatePart day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
