/*
 * Shows a full-screen, non-cancelable dialog holding one image and tells the listener when the
 * player taps it. If the context is not a live activity or the drawable is missing, nothing is
 * shown and the listener is never called.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.netease.ntunisdk.base.utils.ResUtils;

/**
 * The second startup splash: the app's drawable "unisdk_startup_second", full screen, shown after
 * a successful init until the player taps it. An app without that drawable shows none.
 */
public class StartupDialog {
    public interface OnClickSplashFinishListener {
        void onClickSplash();
    }

    public static void popStartupSecond(Context ctx, final OnClickSplashFinishListener listener) {
        // A dialog needs an activity window, and a finishing activity is skipped as well; a caller
        // waiting on the listener hears nothing in this case.
        if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
            return;
        }
        int resId = ResUtils.getResId(ctx, "unisdk_startup_second", "drawable");
        // getResId gives 0 when the app has no drawable of that name.
        if (resId == 0) {
            return;
        }
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView image = new ImageView(ctx);
        image.setImageResource(resId);
        // CENTER_CROP fills the whole screen and cuts off the image's edges when its aspect ratio
        // differs from the screen's.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so the listener sees the splash already
                // closing.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClickSplash();
                }
            }
        });
        dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The back key does not close it, so the tap is the only way the shown code dismisses it
        // and reaches the listener.
        dialog.setCancelable(false);
        dialog.show();
    }
}
