/*
 * A bottom-anchored dialog for picking a date, which reports the choice when it closes. setDate
 * seeds the year, month and day parts, and onCreate shows them in a DatePicker. Each change
 * rebuilds the three DatePart values with zero-padded text. The dismiss listener hands the latest
 * parts to listener.onSuccess as a DateSelection. With withUnit set, the display text gets the
 * localized year, month or day hint appended.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

public class DatePickerDialog extends Dialog {

    /**
     * Defaults used when setDate is not called: 1 January 2000, with the month stored 1-based.
     */
    private DatePart yearValue = new DatePart(0,2000, "2000", "2000");
    private DatePart monthValue = new DatePart(0,1,"01", "01");
    private DatePart dayValue = new DatePart(0,1,"01", "01");
    private Context context;
    private Callback2<DateSelection> listener;
    private TextView confirmButton;
    private DatePicker datePicker;
    private boolean withUnit;

    public DatePickerDialog(Activity activity, boolean withUnit, Callback2<DateSelection> listener) {
        super(activity, PluginHelper.getResourceId(R.style.NeteaseMpay_lvu_Dialog));
        this.listener = listener;
        this.context = activity;
        this.withUnit = withUnit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            ColorDrawable drawable;
            drawable = new ColorDrawable(0x00ff0000);
            window.setBackgroundDrawable(drawable);
            // requestFeature must come before setContentView below, or the platform throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            UiUtils.enableStableImmersive(window);
            window.setGravity(Gravity.BOTTOM);
            // -1 is MATCH_PARENT for the width; the height is the panel dimension less 2 px.
            window.setLayout(-1, PluginHelper.getDimensionOffset(R.dimen.netease_mpay_oversea__lvu_region_panel_height) - 2);
        }
        final String yearHint = context.getString(R.string.netease_mpay_oversea__year_hint);
        final String monthHint = context.getString(R.string.netease_mpay_oversea__month_hint);
        final String dayHint = context.getString(R.string.netease_mpay_oversea__day_hint);
        OverseaTracker.getInstance().hookDialog(this);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.netease_mpay_oversea__simple_date_picker, null, false);
        if (SdkContext.getSettings().isRtl()) {
            UiUtils.setRtlRecursively(view, 4);
        }
        setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        datePicker = view.findViewById(R.id.netease_mpay_oversea__date_picker);
        // DatePicker months are zero-based, hence the -1 here and the +1 in the listener. The
        // initial values are read only here, so setDate must be called before the dialog is first
        // shown to change what the picker displays.
        datePicker.init(this.yearValue.value, this.monthValue.value -1, this.dayValue.value, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String day,month;
                Logger2.log("year:"+year+",monthOfYear:"+monthOfYear+",dayOfMonth:"+dayOfMonth);
                // Day and month are padded to two digits. Day 5 becomes "05"; monthOfYear 8
                // becomes month 9, shown as "09"; monthOfYear 9 becomes "10" with no padding.
                if(dayOfMonth < 10){
                    day = "0"+dayOfMonth;
                }else{
                    day = String.valueOf(dayOfMonth);
                }
                // The third argument carries the hint when withUnit is set; the fourth always
                // holds the bare digits.
                dayValue = new DatePart(0,dayOfMonth, withUnit? day+dayHint:day,day);
                if(monthOfYear < 9){
                    month = "0"+(monthOfYear + 1);
                }else{
                    month = String.valueOf(monthOfYear + 1);
                }
                monthValue = new DatePart(0,monthOfYear + 1, withUnit? month+ monthHint:month, month);
                String yearString = String.valueOf(year);
                yearValue = new DatePart(0,year,withUnit? yearString + yearHint: yearString ,yearString);
            }
        });
        confirmButton = (TextView) view.findViewById(R.id.netease_mpay_oversea__confirm);
        confirmButton.setText(PluginHelper.getString(getContext(), R.string.netease_mpay_oversea__confirm_sure));
        confirmButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                // Confirming only dismisses the dialog; the result is sent by the dismiss
                // listener.
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including a cancel, so the listener gets the current
                // values even when the user backs out.
                DatePickerDialog.this.listener.onSuccess(new DateSelection(yearValue, monthValue, dayValue));
            }
        });
    }

    @Override
    public void show() {
        // The window stays not focusable while it is shown and while the immersive flags are
        // applied, then becomes focusable again so the picker and button get input.
        UiUtils.setNotFocusable(getWindow());
        super.show();
        UiUtils.enableStableImmersive(getWindow());
        UiUtils.clearNotFocusable(getWindow());
    }

    /**
     * Once the dialog has been created, this changes only what is reported at dismissal. It
     * returns this for chaining.
     */
    public DatePickerDialog setDate(DatePart year, DatePart month, DatePart day){
        this.monthValue = month;
        this.yearValue = year;
        this.dayValue = day;
        return this;
    }

}
