/*
 * Wraps one themed, non-cancelable Dialog whose layout, style and child views are looked up by
 * resource name. The constructor builds the dialog and caches its views, and every showDialog
 * overload goes through alert. alert fills in the title, the message as rich or plain text and up
 * to two buttons, then shows the dialog. Either button calls its listener and then dismiss, which
 * cancels the dialog and clears mDialog. After that the instance cannot show again: a later alert
 * only logs "mDialog null".
 */
package com.netease.ntunisdk.sharecompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.ResUtils;

public class Alerter {
    public static final String TAG = "ShareCompat Alerter";
    private Context mContext;
    private Dialog mDialog;

    private TextView mTitleTv;
    private TextView mContentTv;
    private Button mPostiveBtn;
    private Button mNegativeBtn;
    private View mDividerView;

    /**
     * The dialog is built here at once, so the context must already be able to resolve this
     * module's style, layout and view ids.
     */
    public Alerter(Context context) {
        this.mContext = context;
        initDialog();
    }

    /*
     * init dialog
     */
    private void initDialog() {
        int theme = ResUtils.getResId(mContext, "ShareCompatAlertDialog_AlertDialog", "style");
        mDialog = new BaseDialog(mContext, theme);
        mDialog.setContentView(ResUtils.getResId(mContext, "share_compat_alert_dialog_view", "layout"));
        // This is the default for a new dialog; alert replaces it with the caller's cancelable
        // flag each time it shows.
        mDialog.setCancelable(false);
        mTitleTv = (TextView) mDialog.findViewById(ResUtils.getResId(mContext, "share_compat__alert_title", "id"));
        mContentTv = (TextView) mDialog.findViewById(ResUtils.getResId(mContext, "share_compat__alert_message", "id"));
        mPostiveBtn = (Button) mDialog.findViewById(ResUtils.getResId(mContext, "share_compat__alert_positive", "id"));
        mNegativeBtn = (Button) mDialog.findViewById(ResUtils.getResId(mContext, "share_compat__alert_negative", "id"));
        mDividerView = mDialog.findViewById(ResUtils.getResId(mContext, "share_compat__alert_btn_divider", "id"));
    }

    /*
     * rtl
     */
    public void setRTL() {
        UniSdkUtils.d(TAG, "setRTL");
        if (mDialog != null) {
            Window window = mDialog.getWindow();
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }
    }

    /**
     * Cancelling triggers any cancel handling the dialog has. Clearing the field makes this
     * instance single-use, and a second dismiss does nothing.
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    /**
     * @param useRichText        true: rich-text mode, false: plain text mode.
     */
    private void alert(final String title, final String msg, String btn_yes,
                       final DialogInterface.OnClickListener ok_listener, String btn_cancel,
                       final DialogInterface.OnClickListener cancel_listener,
                       boolean cancelable, boolean useRichText, NtSdkStringClickableSpan ntSdkStringClickableSpan) {
        // Skips the dialog when the message is null or empty, when there is no context, or when
        // the context is an Activity that ViewUtils reports as finishing. A title on its own is
        // not enough to show a dialog.
        if (TextUtils.isEmpty(msg) || mContext == null || (mContext instanceof Activity && ViewUtils.isFinishing((Activity) mContext))) {
            UniSdkUtils.d(TAG, "warning, return alert");
            return;
        }
        try {
            if (mDialog != null) {
                mDialog.setCancelable(cancelable);

                if (TextUtils.isEmpty(title)) {
                    mTitleTv.setVisibility(View.GONE);
                } else {
                    mTitleTv.setText(title);
                    mTitleTv.setVisibility(View.VISIBLE);
                }

                // In rich mode the message is parsed for tags, and the result is bound to the
                // content view along with the caller's span handler, which may be null. Plain mode
                // sets the text directly and adds scrolling so long messages stay readable.
                if(useRichText){
                    NtSdkTagParser.RichTextView richTextView = new NtSdkTagParser.RichTextView(mContentTv, ntSdkStringClickableSpan);
                    NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(msg), richTextView);
                } else {
                    mContentTv.setText(msg);
                    mContentTv.setMovementMethod(new ScrollingMovementMethod());
                }

                if (!TextUtils.isEmpty(btn_yes)) {
                    mPostiveBtn.setText(btn_yes);
                    mPostiveBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (ok_listener != null) {
                                // The listener runs before dismiss, so it receives the live dialog
                                // rather than null.
                                ok_listener.onClick(mDialog,
                                        DialogInterface.BUTTON_POSITIVE);
                            }
                            dismiss();
                        }
                    });
                    mPostiveBtn.setVisibility(View.VISIBLE);
                    mDividerView.setVisibility(View.VISIBLE);
                } else {
                    // With no positive button the divider is hidden too, because it only separates
                    // two buttons.
                    mPostiveBtn.setVisibility(View.GONE);
                    mDividerView.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(btn_cancel)) {
                    mNegativeBtn.setText(btn_cancel);
                    mNegativeBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (cancel_listener != null) {
                                cancel_listener.onClick(mDialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                            }
                            dismiss();
                        }
                    });
                    mNegativeBtn.setVisibility(View.VISIBLE);
                } else {
                    // Hides the divider again even if the positive branch made it visible. For
                    // example, btn_yes "OK" with btn_cancel null first shows the divider and then
                    // hides it here, so the divider appears only when both labels are non-empty.
                    mNegativeBtn.setVisibility(View.GONE);
                    mDividerView.setVisibility(View.GONE);
                }

                mDialog.show();
            } else {
                UniSdkUtils.d(TAG, "mDialog null");
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one button, cannot be cancelled by back or an outside tap, and always uses rich-text
     * parsing.
     */
    public void showDialog(final String title, final String msg, String btn_yes,
                           final DialogInterface.OnClickListener ok_listener, NtSdkStringClickableSpan ntSdkStringClickableSpan) {
        alert(title, msg, btn_yes, ok_listener, null, null, false, true, ntSdkStringClickableSpan);
    }

    /**
     * Same as above but with an optional negative button. Empty labels hide the matching button.
     */
    public void showDialog(final String title, final String msg, String btn_yes,
                           final DialogInterface.OnClickListener ok_listener, String btn_cancel,
                           final DialogInterface.OnClickListener cancel_listener, NtSdkStringClickableSpan ntSdkStringClickableSpan) {
        alert(title, msg, btn_yes, ok_listener, btn_cancel, cancel_listener, false, true, ntSdkStringClickableSpan);
    }

    /**
     * @param enableRichText        true: rich-text mode, false: plain text mode.
     */
    public void showDialog(final String title, final String msg, String btn_yes,
                           final DialogInterface.OnClickListener ok_listener, String btn_cancel,
                           final DialogInterface.OnClickListener cancel_listener, boolean cancelable,
                           boolean enableRichText, NtSdkStringClickableSpan ntSdkStringClickableSpan) {
        alert(title, msg, btn_yes, ok_listener, btn_cancel, cancel_listener,
                cancelable, enableRichText, ntSdkStringClickableSpan);
    }
}
