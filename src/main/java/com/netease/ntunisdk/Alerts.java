/*
 * Shows a centered custom-layout alert with optional positive and negative buttons, sized from
 * screen metrics that the nested DialogInfo gathers. alert builds an AlertDialog, marks its window
 * not focusable, shows it, then inflates the layout, sets the width to 80% of the shorter screen
 * side and clears the flag again. DialogInfo reads display metrics from an Activity and swaps
 * width and height to match the requested orientation. The two focus helpers are public and take
 * any Window.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.ntunisdk.base.UniSdkUtils;

public class Alerts {

    /**
     * Does nothing when message is null or empty. context must be an Activity, because it is cast
     * for screen metrics. Each button's click runs its listener, if any, then dismisses the
     * dialog.
     */
    public static void alert(Context context, CharSequence message, String positiveText, DialogInterface.OnClickListener onPositive, String negativeText, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        if (TextUtils.isEmpty(message)) {
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(cancelable);
            if (cancelable) {
                // Registered only when cancelable; since outside touches are disabled below, a
                // cancel comes from the back key or a cancel() call.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts like the negative button if present, otherwise like the positive one
                        if (!TextUtils.isEmpty(negativeText)) {
                            if (onNegative != null) {
                                onNegative.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                            }
                        }
                        else if (!TextUtils.isEmpty(positiveText)) {
                            if (onPositive != null) {
                                onPositive.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
                            }
                        }
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            // The not-focusable flag is added before show and removed only after the content and
            // window size are set, so the window takes no input focus in between.
            Alerts.clearDialogFocusable(window);
            // If show throws, the error is printed and the method returns before any content is
            // inflated, leaving the buttons unwired.
            try {
                dialog.show();
            }
            catch (Throwable error) {
                error.printStackTrace();
                return;
            }
            View content = LayoutInflater.from(context).inflate(com.netease.newspikeme.R.layout.share_twitter_dialog, null, false);
            Alerts.DialogInfo dialogInfo = new Alerts.DialogInfo();
            dialogInfo.getScreenInfo((Activity) context);
            // The shorter side is used, so the width is the same in either orientation: on a
            // 1080x2201 screen, 1080 * 0.8 gives 864 pixels.
            double tempScreenWidth = Math.min(dialogInfo.mScreenWidth, dialogInfo.mScreenHeight);
            int dialogWidth = (int) (tempScreenWidth * 0.8);
            dialog.setContentView(content, new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (window != null) {
                // The transparent background lets the inflated layout draw its own frame;
                // setLayout applies the same width to the window itself.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Centered on both axes.
                window.setGravity(Gravity.CENTER);
            }
            Alerts.resetDialogFocusable(window);
            ((TextView) content.findViewById(com.netease.newspikeme.R.id.share_twitter__alert_message)).setText(message);
            TextView positiveButton = (TextView) content.findViewById(com.netease.newspikeme.R.id.share_twitter__positive_button);
            // Here only null hides a button, whereas onCancel above checks for empty text.
            if (positiveText != null) {
                positiveButton.setText(positiveText);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The listener receives the dialog, not the clicked view, and runs before
                        // dismiss.
                        if (onPositive != null) {
                            onPositive.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });
                positiveButton.setVisibility(View.VISIBLE);
            }
            else {
                positiveButton.setVisibility(View.GONE);
            }
            TextView negativeButton = (TextView) content.findViewById(com.netease.newspikeme.R.id.share_twitter__negative_button);
            if (negativeText != null) {
                negativeButton.setText(negativeText);
                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (onNegative != null) {
                            onNegative.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
                negativeButton.setVisibility(View.VISIBLE);
            }
            else {
                negativeButton.setVisibility(View.GONE);
            }
        }

    }

    public static void clearDialogFocusable(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Reverses clearDialogFocusable by removing the same flag; a null window is ignored.
     */
    public static void resetDialogFocusable(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Screen metrics in pixels, filled by getScreenInfo; mViewPortWidth is the width divided by
     * density and stays 350 until then.
     */
    public static class DialogInfo {

        private static final String TAG = "Twitter SDK";

        private WindowManager.LayoutParams mDialogLayoutParams;

        public float mDensity;

        private int mScreenHeight;

        private int mScreenWidth;

        public int mViewPortWidth = 350;

        private int getGameActivityScreenOrientation(Activity activity) {
            return activity.getRequestedOrientation();
        }

        private void getScreenInfo(Activity activity) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // A zero density falls back to 3.0, so the divisions at the end never divide by zero.
            this.mDensity = displayMetrics.density == 0.0F ? 3.0F : displayMetrics.density;
            this.mScreenWidth = displayMetrics.widthPixels;
            this.mScreenHeight = displayMetrics.heightPixels;
            int densityDpi = displayMetrics.densityDpi;
            // Device-specific metric correction for vivo X21UD A
            if ("vivo X21UD A".equals(Build.MODEL)) {
                // On that model a reported 2201x1080 at 320 dpi becomes 1467x720, in either
                // orientation; both sides shrink by about two thirds.
                if (densityDpi == 320 && this.mScreenWidth == 2201 && this.mScreenHeight == 1080) {
                    this.mScreenWidth = 1467;
                    this.mScreenHeight = 720;
                }
                else if (densityDpi == 320 && this.mScreenWidth == 1080 && this.mScreenHeight == 2201) {
                    this.mScreenWidth = 720;
                    this.mScreenHeight = 1467;
                }
            }
            int orientation = this.getGameActivityScreenOrientation(activity);
            // Uses the activity's requested orientation, not the current display; an unspecified
            // or any other value matches neither branch and keeps the measured sizes.
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                // Landscape orientations: width must be the larger side
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    int width = this.mScreenWidth;
                    int height = this.mScreenHeight;
                    if (width < height) {
                        this.mScreenWidth = height;
                        this.mScreenHeight = width;
                        UniSdkUtils.d(TAG, "correct-- width:" + this.mScreenWidth + ",height:" + this.mScreenHeight + ",density:" + this.mDensity + ",densityDpi:" + densityDpi);
                    }
                }
            }
            else {
                // Portrait orientations: width must be the smaller side
                int width = this.mScreenWidth;
                int height = this.mScreenHeight;
                if (width > height) {
                    this.mScreenWidth = height;
                    this.mScreenHeight = width;
                    UniSdkUtils.d(TAG, "correct-- width:" + this.mScreenWidth + ",height:" + this.mScreenHeight + ",density:" + this.mDensity + ",densityDpi:" + densityDpi);
                }
            }
            // Screens wider than 16:9 divide by density + 0.5: a 2400x1080 screen at density 3
            // gives 2400 / 3.5 = 685, while 1600x1080 gives 1600 / 3 = 533.
            if (this.isWideScreen()) {
                this.mViewPortWidth = (int) (this.mScreenWidth / (this.mDensity + 0.5));
            }
            else {
                this.mViewPortWidth = (int) (this.mScreenWidth / this.mDensity);
            }
        }

        private boolean isWideScreen() {
            return this.mScreenWidth * 1.0F / this.mScreenHeight > 1.7777778F;
        }
    }
}
