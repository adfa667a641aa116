/*
 * Creates a non-cancelable AlertDialog, shows it, and only then replaces its content with the SDK
 * layout, sized from dimension resources and mirrored for right-to-left settings. The caption, the
 * optional sub caption, the optional login-notice block and two buttons driven by their labels are
 * filled in afterwards. Each button runs its listener, dismisses the dialog and plays a sound. The
 * login-notice setting from the user store decides both the content height and whether the notice
 * block appears.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Builds and shows the SDK's two-button confirmation dialog, reusing the same layout for the plain
 * confirm case and the login-notice case.
 */
public class ReconfirmDialog {

    /**
     * A null label hides its button unless a listener is given, in which case an empty or null
     * label falls back to the localized confirm or cancel text.
     */
    public void showConfirmDialog(Activity activity, CharSequence caption, CharSequence subCaption, String positiveLabel, final DialogInterface.OnClickListener positiveButtonClick,
                                  String negativeLabel, final DialogInterface.OnClickListener negativeButtonClick) {
        // With no usable activity the dialog cannot be shown, so the negative listener is called
        // at once with a null dialog so the caller still gets an answer.
        if (((activity == null) || activity.isFinishing())) {
            if(negativeButtonClick != null) {
                negativeButtonClick.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
            return;
        }
        // Not cancelable, so back or an outside touch cannot dismiss it without either listener
        // running.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(false).create();
        // The window is kept not focusable while it is shown and cleared again after setup, so
        // showing it does not take focus from the host window.
        UiUtils.setNotFocusable(dialog.getWindow());
        // show() can throw if the activity window token is gone; then the method returns without
        // calling either listener.
        try {
            dialog.show();
        }catch (WindowManager.BadTokenException ignored){
            return;
        }catch (Exception e){
            Logger2.log(e);
            return;
        }
        // Inflated without a parent, so its size comes from the params passed to setContentView
        // below.
        View rootLayout = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__lvu_confirm_dialog, null, false);
        int width = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__lvu_confirm_dialog_width);
        // Both sizes are pixel offsets of dimension resources, so they scale with screen density.
        int heightConfig = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__lvu_confirm_dialog_height);
        // When the login notice is enabled the configured height is used for the extra pay limit
        // content; otherwise the height wraps its content.
        boolean isDialog = SdkContext.getUserStore().getUserProfile().enabled;
        int height = !isDialog ? ViewGroup.LayoutParams.WRAP_CONTENT : heightConfig;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        if (SdkContext.getSettings().isRtl()) {
            // Mirrors the layout for right-to-left settings before it is attached.
            UiUtils.setRtlRecursively(rootLayout, 4);
        }
        // Content is set after show because AlertDialog builds its own content while showing,
        // which would replace content set any earlier.
        dialog.setContentView(rootLayout, params);

        Window dialogWindow = dialog.getWindow();
        // A null window skips the background, size, gravity and focus steps, but the content is
        // already in place.
        if (dialogWindow != null) {
            // The transparent background leaves only the layout's own shape visible.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
            // The window height always wraps content; only the content view params use the
            // configured height.
            dialogWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
            UiUtils.enableStableImmersive(dialogWindow);
            // Focus is given back only after the immersive flags are set, matching the
            // setNotFocusable call above.
            UiUtils.clearNotFocusable(dialogWindow);
        }

        TextView messageText = (TextView) rootLayout.findViewById(R.id.netease_mpay_oversea__alert_message);
        // The message view must exist in the layout, because unlike the sub message it is not
        // null-checked.
        messageText.setText(caption);

        TextView subMessageText = (TextView) rootLayout.findViewById(R.id.netease_mpay_oversea__alert_sub_message);
        // The sub message view may be absent from the layout, so both branches check for null.
        if (TextUtils.isEmpty(subCaption) && subMessageText != null) {
            subMessageText.setVisibility(View.GONE);
        } else if (subMessageText != null){
            subMessageText.setVisibility(View.VISIBLE);
            subMessageText.setText(subCaption);
        }

        // The notice block reads the user store again, so it follows the same enabled flag that
        // chose the height above.
        bindPayLimit(activity, rootLayout);

        TextView positiveButton = (TextView) rootLayout.findViewById(R.id.netease_mpay_oversea__positive_button);
        // The ripple is built from the button's current background, before its text and visibility
        // are set.
        UiUtils.setRippleBackground(positiveButton.getBackground(), positiveButton);
        // Example: a null label with a listener shows the localized confirm text, and a null label
        // without a listener hides the button; "" without a listener shows an empty button that
        // only dismisses the dialog.
        if (TextUtils.isEmpty(positiveLabel) && positiveButtonClick != null) {
            positiveLabel = SdkUtils.getLocalizedString(activity, R.string.netease_mpay_oversea__confirm_sure);
        }
        if (positiveLabel != null) {
            positiveButton.setText(positiveLabel);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener runs before dismiss, so it receives a dialog that is still
                    // showing.
                    if (positiveButtonClick != null) {
                        positiveButtonClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                    PluginHelper.playSound2(1);
                }
            });
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        TextView negativeButton = (TextView) rootLayout.findViewById(R.id.netease_mpay_oversea__negative_button);
        UiUtils.setRippleBackground(negativeButton.getBackground(), negativeButton);
        if (TextUtils.isEmpty(negativeLabel) && negativeButtonClick != null) {
            negativeLabel = SdkUtils.getLocalizedString(activity, R.string.netease_mpay_oversea__confirm_cancel);
        }
        // The same label rules as for the positive button apply. If both labels end up null, both
        // buttons are gone, and because the dialog is not cancelable, nothing in it can close it.
        if (negativeLabel != null) {
            negativeButton.setText(negativeLabel);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (negativeButtonClick != null) {
                        negativeButtonClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                    PluginHelper.playSound2(1);
                }
            });
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the login notice block (top text, item list, bottom text) only when the notice is
     * enabled, hiding each part whose content is empty.
     */
    private void bindPayLimit(Activity activity, View v) {
        // A null root, or a layout without the block, leaves everything as it is, so the block is
        // optional in the layout.
        if(v == null) {
            return;
        }
        View payLimitShow = v.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_show);
        if(payLimitShow == null) {
            return;
        }
        LoginNoticeConfig loginNotice = SdkContext.getUserStore().getUserProfile();
        boolean isDialog = loginNotice.enabled;
        // When the notice is disabled the whole block is hidden, and the inner views are never
        // touched.
        payLimitShow.setVisibility(isDialog ? View.VISIBLE : View.GONE);
        if(!isDialog) {
            return;
        }
        // Once the block exists, its top text, bottom text and list views must exist as well,
        // because they are used without null checks.
        TextView topText = v.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_top_text);
        if(TextUtils.isEmpty(loginNotice.top)) {
            topText.setVisibility(View.GONE);
        }else {
            topText.setVisibility(View.VISIBLE);
            topText.setText(loginNotice.top);
        }

        TextView bottomText = v.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_bottom_text);
        if(TextUtils.isEmpty(loginNotice.bottom)) {
            bottomText.setVisibility(View.GONE);
        }else {
            bottomText.setVisibility(View.VISIBLE);
            bottomText.setText(loginNotice.bottom);
        }

        RecyclerView rvPayLimitContent = v.findViewById(R.id.netease_mpay_oversea__lvu_pay_limit_content);
        // The layout manager is set even when the list is hidden, so it is ready whenever items
        // are present.
        rvPayLimitContent.setLayoutManager(new LinearLayoutManager(activity));
        if (loginNotice.items == null || loginNotice.items.isEmpty()) {
            // A null or empty item list hides only the list, and the top and bottom texts still
            // show when they are set.
            rvPayLimitContent.setVisibility(View.GONE);
        } else {
            rvPayLimitContent.setVisibility(View.VISIBLE);
            // The adapter gets the configured notice items list, and each call sets a new adapter.
            rvPayLimitContent.setAdapter(new PayLimitAdapter(activity, loginNotice.items));
        }
    }
}
