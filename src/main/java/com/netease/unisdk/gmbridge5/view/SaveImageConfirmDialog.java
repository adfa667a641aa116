/*
 * Supplies the save-image confirmation's view and size through BaseDialog's hooks, and
 * showOfSaveImageDialog passes the two click listeners on to BaseDialog's confirm-and-cancel call.
 * The texts come from string resources under mContext's configuration, not from I18nManager's
 * I18nInfo.
 */
package com.netease.unisdk.gmbridge5.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.BaseDialog;
import com.netease.unisdk.gmbridgelib.R;

/**
 * Asks whether to save the image the player held on the GM page, in the GM page's texts.
 */
public class SaveImageConfirmDialog extends BaseDialog {

    public SaveImageConfirmDialog(Context context) {
        super(context);
    }

    public void showOfSaveImageDialog(View.OnClickListener sureOnClickListener, View.OnClickListener cancelOnClickListener) {
        showOfConfirmAndCancelDialog(sureOnClickListener, cancelOnClickListener);
    }

    @Override
    protected View initDialogView() {
        return null;
    }

    @Override
    protected View initDialogViewOfOnClickListener(View.OnClickListener sureOnClickListener, View.OnClickListener cancelOnClickListener) {
        // Reuses the webview module's confirm layout, whose views are looked up by ids from this
        // library's R.
        View view = LayoutInflater.from(mContext).inflate(com.netease.ntunisdk.modules.ngwebviewgeneral.R.layout.unisdk_webview_confirm_dialog, null);
        // INVISIBLE hides the first text line but still reserves its space in the layout.
        view.findViewById(R.id.confirm1_tv).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.confirm2_tv)).setText(R.string.uni_gm_save_image_tittle);
        TextView sure = view.findViewById(R.id.sure_tv);
        sure.setText(R.string.uni_gm_save_image_sure);
        // The caller's listeners are attached as given; nothing in this class dismisses the dialog
        // on click.
        sure.setOnClickListener(sureOnClickListener);
        TextView cancel = view.findViewById(R.id.cancel_tv);
        cancel.setText(R.string.uni_gm_save_image_cancel);
        cancel.setOnClickListener(cancelOnClickListener);
        return view;
    }

    @Override
    protected int getDialogWidth() {
        // Both sizes are pixel values from dimension resources, so they follow screen density.
        return mContext.getResources().getDimensionPixelSize(R.dimen.uni_gm_f_confirm_dialog_width);
    }

    @Override
    protected int getDialogHeight() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.uni_gm_f_confirm_dialog_height);
    }
}
