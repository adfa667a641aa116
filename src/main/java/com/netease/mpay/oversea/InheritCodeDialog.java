/*
 * Shows a modal dialog with a guest inherit code that the user can copy, and when allowed saves a
 * poster image of the code to the camera directory. show returns without a dialog when the
 * activity is null or finishing, when the code is empty, or when showing the dialog throws. The
 * content view is inflated after the dialog is shown, is sized to a fixed width, and is mirrored
 * when the settings are RTL. Confirming calls the listener and then dismisses the dialog.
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
import android.widget.TextView;
import android.widget.Toast;

public class InheritCodeDialog {
    public void show(final Activity activity, final String inheritCode, final LoginInfo loginInfo, final DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(inheritCode)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Neither the back key nor a touch outside closes the dialog, so the confirm button is the
        // way through to the listener.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The window is made not focusable before show(), and that flag is cleared only after
        // immersive mode has been applied below; keep this order when changing the window setup.
        UiUtils.setNotFocusable(dialog.getWindow());
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {return;} catch (Exception e1) { Logger2.log(e1); return; }

        final View container = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__inherit_code_dialog, null, false);
        int dialogWidth = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (SdkContext.getSettings().isRtl()) {
            UiUtils.setRtlRecursively(container, 4);
        }
        dialog.setContentView(container, params);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background lets the inflated layout draw its own shape, and the window
            // width is forced to the same dimension used for the content params.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            UiUtils.enableStableImmersive(window);

            UiUtils.clearNotFocusable(window);
        }

        final int margin = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__margin_80);
        TextView message = (TextView) container.findViewById(R.id.netease_mpay_oversea__alert_message);
        TextView code = (TextView) container.findViewById(R.id.netease_mpay_oversea__guest_inherit_code);
        TextView positiveText = (TextView) container.findViewById(R.id.netease_mpay_oversea__positive_button);
        TextView copyText = (TextView) container.findViewById(R.id.netease_mpay_oversea__guest_inherit_copy);
        copyText.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_code_copy));
        // This text is always replaced by one of the two warnings below.
        message.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_guest_switch_tips));

        // The poster is saved only when external storage is writable and the login has no minor
        // check; the file name is the game name, an underscore, a timestamp and ".png".
        if (SdkUtils.canWriteExternalStorage(activity) && !loginInfo.hasMinorCheck()) {
            message.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_code_album_warning));
            String gameName = SdkContext.getInstance().getActivityHelper().getName();
            new TransferCodeSaver(gameName + "_" + SdkUtils.getTimestamp() + ".png",
                    ImageSaver.getCameraDirectory(),
                    new PosterRenderer(inheritCode, loginInfo.uid,
                            PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__login_inherit_suffix, gameName))).execute();
        } else { message.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_code_warning));
        }

        code.setText(inheritCode);
        copyText.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The toast text follows the boolean returned by ClipboardUtils.copyText: the
                // success message when it is true, the failure message otherwise.
                String copy_tips = ClipboardUtils.copyText(activity, inheritCode)
                        ? PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_copy_success)
                        : PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_copy_failed);

                showCopyToast(copy_tips, activity, margin);
            }
        });

        UiUtils.setRippleBackground(positiveText.getBackground(), positiveText);

        positiveText.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_continue));
        positiveText.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    // -1 is the value of DialogInterface.BUTTON_POSITIVE, so listeners see a
                    // positive-button press; the listener runs before the dialog is dismissed.
                    listener.onClick(dialog, -1);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a custom toast centered on screen and shifted up by margin pixels; empty text is
     * skipped, and any exception while building or showing the toast is swallowed.
     */
    private synchronized void showCopyToast(String text, Activity activity, int margin) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            if (activity.getResources() == null) {
                return;
            }
            Toast toast = new Toast(activity);
            View container = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__toast, null, false);
            TextView textView = (TextView) container.findViewById(R.id.netease_mpay_oversea__toast_text);
            textView.setText(text);
            toast.setGravity(Gravity.CENTER, 0, -margin);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(container);
            toast.show();
        } catch (Exception e) {
        }
    }
}
