/*
 * Builds the save-image confirmation dialog on top of BaseDialog. It inflates a confirm layout,
 * hides the first prompt line and fills the title and button labels from LanguageUtil. It then
 * wires the sure and cancel labels to listeners supplied by the caller, through touch handlers
 * that dim a label while it is pressed and fire its listener on release. The dialog's size comes
 * from dimension resources.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LanguageUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;

public class SaveImageConfirmDialog extends BaseDialog {

    /**
     * Normal label color is opaque white; the pressed color below is the same white with alpha
     * 0x80, about half transparent.
     */
    private final int mTextColor = Color.parseColor("#ffffff");
    private final int mPressTextColor = Color.parseColor("#80ffffff");

    /**
     * These are id prefixes for the labels: setOnclickListener appends "_tv", so each one must
     * name a view in the inflated layout.
     */
    private static final String RES_ID_CANCEL = "cancel";
    private static final String RES_ID_SURE = "sure";

    public SaveImageConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected View initDialogView() {
        // This only logs and returns null; the dialog's content is built by
        // initDialogViewOfOnClickListener instead.
        NgWebviewLog.d("SaveImageConfirmDialog: ", "initDialogView");
        return null;
    }

    @Override
    protected View initDialogViewOfOnClickListener(View.OnClickListener sureOnClickListener, View.OnClickListener cancelOnClickListener) {
        NgWebviewLog.d("SaveImageConfirmDialog: ", "initDialogViewOfOnClickListener");
        View viewDialog = LayoutInflater.from(mContext).inflate(R.layout.unisdk_webview_confirm_dialog, null);

        TextView confirm_1_tv = viewDialog.findViewById(R.id.confirm1_tv);
        TextView confirm_2_tv = viewDialog.findViewById(R.id.confirm2_tv);
        TextView cancel_tv = viewDialog.findViewById(R.id.cancel_tv);
        TextView sure_tv = viewDialog.findViewById(R.id.sure_tv);

        // INVISIBLE rather than GONE keeps the line's layout space, so only the second line shows
        // the title.
        confirm_1_tv.setVisibility(View.INVISIBLE);
        confirm_2_tv.setText(LanguageUtil.saveImageTittle);
        cancel_tv.setText(LanguageUtil.saveImageCancel);
        sure_tv.setText(LanguageUtil.saveImageSure);

        // Listeners are attached through the name lookup rather than the cancel_tv and sure_tv
        // references above; "cancel" resolves by name to cancel_tv and "sure" to sure_tv.
        setOnclickListener(viewDialog, RES_ID_CANCEL, cancelOnClickListener);
        setOnclickListener(viewDialog, RES_ID_SURE, sureOnClickListener);

        return viewDialog;
    }

    /**
     * Despite its name, resIdColor is an id prefix, and the TextView is looked up by the prefix
     * plus "_tv".
     */
    private void setOnclickListener(View viewDialog, String resIdColor, View.OnClickListener onClickListener) {
        TextView textView = viewDialog.findViewById(ResIdReader.getId(mContext, resIdColor + "_tv"));

        // A touch listener is used instead of a click listener so the label can show a pressed
        // color; returning true on ACTION_DOWN claims the gesture, so the later MOVE and UP events
        // reach this listener.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:// 按下
                        textView.setTextColor(mPressTextColor);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    // On release the normal color is restored and the listener is called with the
                    // label as its view, wherever the finger lifts, since MOVE is consumed without
                    // a bounds check.
                    case MotionEvent.ACTION_UP://抬起
                        textView.setTextColor(mTextColor);
                        onClickListener.onClick(textView);
                        return true;
                }
                // Other action codes are left unconsumed.
                return false;
            }
        });
    }

    @Override
    protected int getDialogWidth() {
        // Width and height are pixel sizes read from dimension resources, so they scale with
        // screen density.
        return mContext.getResources().getDimensionPixelSize(R.dimen.uni_wv_f_confirm_dialog_width);
    }

    @Override
    protected int getDialogHeight() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.uni_wv_f_confirm_dialog_height);
    }
}
