/*
 * Shows a modal dialog that counts down and then runs the positive action on its own unless the
 * user taps the button or the retry link first. The builder methods set the listeners. show then
 * builds the dialog, binds one button, attaches a clickable retry link to the message and starts a
 * CountDownTimer. The timer field is shared by every exit path: a button tap, the retry link and
 * any dismissal all go through cancelCountdown. That call cancels and clears the timer, so a
 * closed dialog does not keep ticking or confirm later.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class GuestCountdownDialog {

    /**
     * Run by the positive button and also by the timer when it runs out.
     */
    private DialogInterface.OnClickListener confirmListener;
    /**
     * Run from the retry link in the message after the timer is stopped and the dialog dismissed.
     */
    private DialogInterface.OnClickListener retryListener;
    private CountDownTimer countDownTimer;
    private TextView countdownView;

    private DialogInterface.OnClickListener negativeListener;
    private String negativeText;
    private String positiveText;

    public GuestCountdownDialog() {}

    public GuestCountdownDialog setPositive(String text, DialogInterface.OnClickListener onClickListener) {
        this.confirmListener = onClickListener;
        this.positiveText = text;
        return this;
    }

    public GuestCountdownDialog setRetry(DialogInterface.OnClickListener onClickListener) {
        this.retryListener = onClickListener;
        return this;
    }

    public void show(final Activity activity, String content) {
        // Nothing is shown for a missing or finishing activity or empty content, so no timer
        // starts either.
        if(activity == null || activity.isFinishing() || TextUtils.isEmpty(content)) {
            return;
        }
        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable by back or outside touch, so the dialog closes only through a button, the
        // retry link or the timer.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);

        // Window flags changed here are cleared again below, once the content view is in place.
        UiUtils.setNotFocusable(dialog.getWindow());
        try {
            // Shown before the content is set; a BadTokenException, which the window manager
            // throws when the activity window is no longer valid, ends the call with no timer
            // running.
            dialog.show();
            OverseaTracker.getInstance().logPageSwitch(activity, "auto_guest_alert");
        } catch (WindowManager.BadTokenException e) {
            cancelCountdown();
            return;
        } catch (Exception e) {
            Logger2.log(e);
            cancelCountdown(); // 显示失败必须把定时器停止
            return;
        }

        // 使用布局
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because the dialog window is its container; its size comes from
        // the params built next.
        View layout = inflater.inflate(R.layout.netease_mpay_oversea__countdown_dialog, null, false); // 自己定义的布局文件
        int dialogWidth = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For right-to-left settings the layout is mirrored before it is attached.
        if(SdkContext.getSettings().isRtl()) {
            UiUtils.setRtlRecursively(layout, 4);
        }

        dialog.setContentView(layout, layoutParams);

        Window window = dialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // Focus flags are cleared only after the window has been shown and given its content.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            UiUtils.enableStableImmersive(window);
            UiUtils.clearNotFocusable(window);
        }
        TextView contentTv = layout.findViewById(R.id.netease_mpay_oversea__alert_message);
        countdownView = layout.findViewById(R.id.netease_mpay_oversea__countdown_message);
        // Initial countdown text, set before the timer starts; each tick overwrites it.
        String countdownInfo = activity.getString(R.string.netease_mpay_oversea__login_guest_countdown, "5");
        countdownView.setText(countdownInfo);

        TextView confirmTv = layout.findViewById(R.id.netease_mpay_oversea__positive_button);
        // the positive button is only bound when the negative one could not be
        if(!bindButton(activity, dialog, layout.findViewById(R.id.netease_mpay_oversea__negative_button),
                this.negativeText, this.negativeListener)
                && !bindButton(activity, dialog, confirmTv,
                this.positiveText, this.confirmListener)) {
            // Without a bound button the method returns before the countdown starts, so nothing
            // confirms on its own.
            return;
        }

        String retryStr = activity.getString(R.string.netease_mpay_oversea__login_retry);
        // retryStr is both appended to the content and passed as the only text to highlight with
        // the single link span below.
        String totalStr = content + " " + retryStr;
        String[] linkText = {retryStr};
        int [] linkColors = new int[]{activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_highlight)};

        try{
            SpannableString spannable = PasswordValidator.highlightText(totalStr, linkColors, linkText,
                    new ClickableSpan[] {
                            new ClickableLinkSpan() {
                                @Override
                                public void onLinkClick(View view) {
                                    // Stops the timer first so it cannot also confirm while the
                                    // retry path runs.
                                    cancelCountdown();
                                    if(dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if(retryListener != null) {
                                        retryListener.onClick(dialog, 0);
                                    }
                                    OverseaTracker.getInstance().logClick(activity, "auto_guest_alert", "retry");
                                }
                            }
                    });
            // LinkMovementMethod lets the ClickableSpan receive taps, and a highlight color of 0
            // hides the pressed background.
            contentTv.setMovementMethod(LinkMovementMethod.getInstance());
            contentTv.setHighlightColor(0);

            contentTv.setText(spannable);
        } catch (Exception e) {
            // If building the span fails, the plain text is shown without a working retry link.
            e.printStackTrace();
            contentTv.setText(totalStr);
        }

        // Any dismissal, including those made by the buttons or the retry link, stops the timer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountdown();
            }
        });
        startCountdown(activity, dialog);
    }

    /**
     * Returns true only when the view exists and both text and listener are set; otherwise an
     * existing view is hidden, and false lets the caller try the other button.
     */
    private synchronized boolean bindButton(final Activity activity, final DialogInterface dialog, TextView buttonView, String text, final DialogInterface.OnClickListener listener) {
        if(buttonView == null) {
            return false;
        }

        if(listener == null || TextUtils.isEmpty(text)) {
            buttonView.setVisibility(View.GONE);
            return false;
        }

        buttonView.setVisibility(View.VISIBLE);
        buttonView.setText(text);
        buttonView.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                // The timer stops before the dismiss and the listener run, so it cannot run the
                // positive action a second time.
                cancelCountdown();
                if(dialog != null) {
                    dialog.dismiss();
                }
                listener.onClick(dialog, 0);
                OverseaTracker.getInstance().logClick(activity, "auto_guest_alert", "confirm");
            }
        });
        return true;
    }

    private void startCountdown(Activity activity, final AlertDialog dialog) {
        int countdown = SdkContext.getUserStore().getGuestCountdown();
        // A stored value of zero or below falls back to 5 seconds; e.g. a stored 8 gives an 8000
        // ms timer that ticks each second.
        if(countdown <= 0) {
            countdown = 5;
        }
        countDownTimer = new CountDownTimer(countdown * 1000L, 1000L) {
           @Override
           public void onTick(long millisUntilFinished) {
               // Integer division truncates, so a tick with 4999 ms left shows 4.
               int seconds = (int) (millisUntilFinished / 1000);
               String countdownInfo = activity.getString(R.string.netease_mpay_oversea__login_guest_countdown, "" + seconds);
               countdownView.setText(countdownInfo);
           }

           @Override
           public void onFinish() {
               Logger2.log("CountDown: finish");

               // Dismissing here also runs the dismiss listener, which clears the timer field.
               if(dialog != null && dialog.isShowing()) {
                   dialog.dismiss();
               }
               if(confirmListener != null) {
                   confirmListener.onClick(dialog, 0);
               }

               // A timeout is tracked the same way as a confirm click.
               OverseaTracker.getInstance().logClick(activity, "auto_guest_alert", "confirm");
           }
        };
        countDownTimer.start();
    }

    /**
     * Can be called more than once: after the first call the field is null and later calls only
     * log.
     */
    private synchronized void cancelCountdown() {
        Logger2.log("CountDown: cancel");
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
