/*
 * Both show methods funnel into showView, which installs the subclass's view and then shows the
 * dialog. showView gives the window a transparent background and turns off cancelling on an
 * outside touch.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;

/**
 * A dialog of the web view: its content comes from initDialogView, or from
 * initDialogViewOfOnClickListener for one with a confirm and a cancel button, and takes the size
 * that getDialogWidth and getDialogHeight give.
 */
public abstract class BaseDialog extends Dialog {
    protected Context mContext;

    public BaseDialog(Context context) {
        super(context, R.style.uni_wv_dialog);
        mContext = context;
    }

    protected abstract View initDialogView();

    protected abstract View initDialogViewOfOnClickListener(View.OnClickListener sureOnClickListener, View.OnClickListener cancelOnClickListener);

    protected abstract int getDialogWidth();

    protected abstract int getDialogHeight();

    public void showDialog() {
        showView(initDialogView());
    }

    public void showOfConfirmAndCancelDialog(View.OnClickListener sureOnClickListener, View.OnClickListener cancelOnClickListener) {
        showView(initDialogViewOfOnClickListener(sureOnClickListener, cancelOnClickListener));
    }

    private void showView(View view) {
        // OutJumpDialog returns null from initDialogView, so showDialog shows nothing for it.
        if (view == null) {
            return;
        }
        setContentView(view);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The size getters are read at each show, so a subclass can change them between shows.
            window.setLayout(getDialogWidth(), getDialogHeight());
        }
        show();
    }

    public void destroy() {
        // Calling destroy on a dialog that isn't showing does nothing.
        if (isShowing()) {
            dismiss();
        }
    }
}
