/*
 * Shows a confirmation dialog about creating a new guest account. When an account is given, it
 * also shows that account's login-type icon and nickname. show() builds and shows a plain
 * AlertDialog first and only then sets the custom layout. If showing fails, it returns before any
 * button is wired. Each button appears only when its text is non-null; a tap calls the matching
 * listener and then dismisses. When cancelable, the back key reaches the negative listener as
 * well.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.LoginChannelButtons;

public class NewGuestDialog {
    private Activity activity;
    private LoginPlatform account; // 当前用户的账号登录类型
    private String nickname; // 当前游客用户的昵称

    public NewGuestDialog(Activity activity, LoginPlatform account, String nickname) {
        this.activity = activity;
        this.account = account;
        this.nickname = nickname;
    }

    /**
     * str is not read here. cancelableOnKeyDown controls only the back key, since a touch outside
     * never closes the dialog.
     */
    public void show(String positiveButtonText, final DialogInterface.OnClickListener positiveButtonListener, String negativeButtonText, final DialogInterface.OnClickListener negativeButtonListener, String str, boolean cancelableOnKeyDown) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setCancelable(cancelableOnKeyDown);
        if (cancelableOnKeyDown) {
            // Back-key cancel is reported as BUTTON_NEGATIVE, so the caller sees the same as a
            // negative tap. The buttons close with dismiss, which does not fire this cancel
            // listener, so the negative listener runs once per close.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (negativeButtonListener != null) {
                        negativeButtonListener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
        final AlertDialog alert = dialog.create();
        // 点中dialog外部，不关闭页面
        alert.setCanceledOnTouchOutside(false);
        // The not-focusable flag set before show is paired with clearNotFocusable after the layout
        // is in place.
        UiUtils.setNotFocusable(alert.getWindow());
        try {
            // Shown before the layout is set. BadTokenException, which is thrown when the
            // activity's window is gone, ends silently. Other failures are logged, and in both
            // cases nothing else is set up.
            alert.show();
        } catch (WindowManager.BadTokenException bte) {
            return;
        } catch (Exception e) {
            Logger2.log(e);
            return;
        }

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.netease_mpay_oversea__login_new_guest_dialog, (ViewGroup) null, false);
        // Width comes from a dimension resource. The same width is applied to the window below
        // with height -2, which is WRAP_CONTENT.
        int dialogWidth = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (SdkContext.getSettings().isRtl()) {
            UiUtils.setRtlRecursively(view, View.TEXT_DIRECTION_RTL);
        }
        alert.setContentView(view, layoutParams);
        Window window = alert.getWindow();
        if (window != null) {
            // A transparent background lets the layout's own background and corners show.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(dialogWidth, -2);
            window.setGravity(Gravity.CENTER);
            UiUtils.enableStableImmersive(window);
            UiUtils.clearNotFocusable(window);
        }

        TextView message = (TextView) view.findViewById(R.id.netease_mpay_oversea__alert_message);
        String tips = PluginHelper.getString(activity, R.string.netease_mpay_oversea__create_new_guest_tips);
        message.setText(tips);

        TextView attention = (TextView) view.findViewById(R.id.netease_mpay_oversea__alert_attention);
        String attentionText = PluginHelper.getString(activity, R.string.netease_mpay_oversea__create_new_guest_confirm);
        attention.setText(attentionText);
        // 当前用户信息
        if (account != null) {
            View currentUser = (View) view.findViewById(R.id.netease_mpay_oversea__current_user);
            currentUser.setVisibility(View.VISIBLE);

            ImageView loginType = (ImageView) view.findViewById(R.id.netease_mpay_oversea__login_type);
            TextView nicknameTextView = (TextView) view.findViewById(R.id.netease_mpay_oversea__nickname);
            LoginChannelButtons.ChannelButtonInfo channelButtonInfo = LoginChannelButtons.switchChannelInfo(activity, account, false);
            // An empty nickname is replaced by the channel's button text, and the field keeps that
            // value for later calls to show.
            if (TextUtils.isEmpty(nickname)) {
                nickname = channelButtonInfo.getText();
            }
            nicknameTextView.setText(nickname);
            try {
                loginType.setImageDrawable(channelButtonInfo.getIcon());
            } catch (Exception e) {
                // If the icon can't be set, the whole current-user row is hidden, not just the
                // icon.
                currentUser.setVisibility(View.GONE);
            }

        } else {
            View currentUser = (View) view.findViewById(R.id.netease_mpay_oversea__current_user);
            currentUser.setVisibility(View.GONE);
        }
        TextView positiveBtn = (TextView) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        UiUtils.setRippleBackground(positiveBtn.getBackground(), positiveBtn);
        // Only null hides the button; an empty string still shows an empty button.
        if (null != positiveButtonText) {
            positiveBtn.setText(positiveButtonText);
            positiveBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    // The listener receives the AlertDialog and BUTTON_POSITIVE, and the dialog is
                    // dismissed whether or not a listener is set.
                    if (positiveButtonListener != null) {
                        positiveButtonListener.onClick(alert, DialogInterface.BUTTON_POSITIVE);
                    }
                    alert.dismiss();
                }
            });
            positiveBtn.setVisibility(View.VISIBLE);
        } else {
            positiveBtn.setVisibility(View.GONE);
        }

        TextView negativeBtn = (TextView) view.findViewById(R.id.netease_mpay_oversea__negative_button);
        UiUtils.setRippleBackground(negativeBtn.getBackground(), negativeBtn);
        if (null != negativeButtonText) {
            negativeBtn.setText(negativeButtonText);
            negativeBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {

                @Override
                public void onDebouncedClick(View view) {
                    if (negativeButtonListener != null) {
                        negativeButtonListener.onClick(alert, DialogInterface.BUTTON_NEGATIVE);
                    }
                    alert.dismiss();
                }
            });
            negativeBtn.setVisibility(View.VISIBLE);
        } else {
            negativeBtn.setVisibility(View.GONE);
        }

    }
}
