/*
 * Shows a non-cancelable confirmation dialog for a login platform, with a message, the platform's
 * icon and hint text, and two buttons. An empty message falls back to the platform's enum name.
 * The dialog is shown first, then given a custom layout, immersive window settings and debounced
 * button handlers. Each button calls its listener with the dialog and the matching button
 * constant, then dismisses. When the activity or platform is unusable, the negative listener is
 * called at once instead.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;

public abstract class LoginAlertDialog {
    public static void showConfirmDialog(final Activity activity, final LoginPlatform loginPlatform, final String channelTypeHint,
                                          final String message, final String positiveButtonText,
                                         final DialogInterface.OnClickListener onPositiveListener,
                                          final String negativeButtonText, final DialogInterface.OnClickListener onNegativeListener) {
        // With no usable activity or platform, the negative listener is called with a null dialog,
        // so callers must accept null there.
        if (activity == null || activity.isFinishing() || loginPlatform == null) {
            if (onNegativeListener != null) {
                onNegativeListener.onClick(null, AlertDialog.BUTTON_NEGATIVE);
            }
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so only the two buttons close it.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // The window is kept not focusable across show() and is cleared only after the immersive
        // settings below.
        UiUtils.setNotFocusable(dialog.getWindow());
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger2.log(e);
            return;
        }
        final View customView = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__delete_warning_dialog, null, false);
        final int width = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, -2);
        if (SdkContext.getSettings().isRtl()) {
            UiUtils.setRtlRecursively(customView, 4);
        }
        // The custom view replaces the dialog's content after show(), sized to the dimension width
        // and wrap-content (-2) height.
        dialog.setContentView(customView, params);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(width, -2);
            window.setGravity(Gravity.CENTER);
            UiUtils.enableStableImmersive(window);
            UiUtils.clearNotFocusable(window);
        }
        ((TextView) customView.findViewById(R.id.netease_mpay_oversea__alert_message)).setText(TextUtils.isEmpty(message) ? loginPlatform.name() : message);
        ImageView typeIcon = customView.findViewById(R.id.netease_mpay_oversea__login_type);
        TextView typeName = customView.findViewById(R.id.netease_mpay_oversea__login_type_text);
        LoginChannelButtons.ChannelButtonInfo channelButtonInfo = LoginChannelButtons.switchChannelInfo(activity, loginPlatform, false);
        // Any failure setting the hint or icon, such as a null channelButtonInfo, hides the
        // last-type view; INVISIBLE keeps its space in the layout.
        try {
            typeName.setText(channelTypeHint);
            typeIcon.setImageDrawable(channelButtonInfo.getIcon());
        } catch (Exception e) {
            customView.findViewById(R.id.netease_mpay_oversea__last_type).setVisibility(View.INVISIBLE);
        }
        final TextView positiveButton = customView.findViewById(R.id.netease_mpay_oversea__positive_button);
        UiUtils.setRippleBackground(positiveButton.getBackground(), positiveButton);
        positiveButton.setText(positiveButtonText);
        // The listener runs first and the dismiss follows, so the listener sees the dialog still
        // showing.
        positiveButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (onPositiveListener != null) {
                    onPositiveListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                }
                dialog.dismiss();
            }
        });
        final TextView negativeButton = customView.findViewById(R.id.netease_mpay_oversea__negative_button);
        UiUtils.setRippleBackground(negativeButton.getBackground(), negativeButton);
        negativeButton.setText(negativeButtonText);
        negativeButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (onNegativeListener != null) {
                    onNegativeListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });

    }

}
