/*
 * The caller fills the public size fields, the picture and both sets of close-button bounds, sets
 * CurrentScreenStatus, then calls showOfConfirmAndCancelDialog. Tapping the picture runs the sure
 * listener, and the close button runs the cancel listener. After an orientation change, the caller
 * updates CurrentScreenStatus and calls updateDialogCloseButton and updateDialogWindowAttributes
 * to reapply both layouts. showDialog shows nothing here because initDialogView returns null.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;

/**
 * The notice a GM page asks for (gmbridge_show_notice): a picture that opens its link when
 * tapped, with a close button, sized for the screen's orientation (CurrentScreenStatus 0
 * landscape, 1 portrait).
 */
public class OutJumpDialog extends BaseDialog {
    public int dialogLandscapeWidth;
    public int dialogLandscapeHeight;
    public int dialogPortraitWidth;
    public int dialogPortraitHeight;
    /**
     * 0 means landscape; any other value is read as portrait.
     */
    public int CurrentScreenStatus;
    public Drawable outJumpDialogBackground;
    /** width, height, right margin, top margin of the close button, per orientation. */
    private final int[] closeLandscape = new int[4];
    private final int[] closePortrait = new int[4];
    /**
     * Null until the content view is built.
     */
    private ImageView mClose;

    public OutJumpDialog(Context context) {
        super(context);
    }

    public void setDialogCloseButtonLocationAndSizeOfLandscape(int width, int height, int marginRight, int marginTop) {
        set(closeLandscape, width, height, marginRight, marginTop);
    }

    public void setDialogCloseButtonLocationAndSizeOfPortrait(int width, int height, int marginRight, int marginTop) {
        set(closePortrait, width, height, marginRight, marginTop);
    }

    private static void set(int[] bounds, int width, int height, int marginRight, int marginTop) {
        bounds[0] = width;
        bounds[1] = height;
        bounds[2] = marginRight;
        bounds[3] = marginTop;
    }

    @Override
    protected View initDialogView() {
        return null;
    }

    @Override
    protected View initDialogViewOfOnClickListener(View.OnClickListener sureOnClickListener, View.OnClickListener cancelOnClickListener) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.unisdk_webview_out_jump_dialog, null);
        // Views are found by resource name at run time.
        ImageView picture = view.findViewById(ResIdReader.getId(mContext, "main"));
        picture.setImageDrawable(outJumpDialogBackground);
        picture.setOnClickListener(sureOnClickListener);
        mClose = view.findViewById(ResIdReader.getId(mContext, "oj_close"));
        mClose.setOnClickListener(cancelOnClickListener);
        updateDialogCloseButton();
        return view;
    }

    /** Places the close button for the current orientation. */
    public void updateDialogCloseButton() {
        // A call before the content exists does nothing. The bounds are read at each call, so set
        // them before showing.
        if (mClose == null) {
            return;
        }
        int[] bounds = CurrentScreenStatus == 0 ? closeLandscape : closePortrait;
        // With landscape bounds {60, 60, 20, 30}, the button is 60 by 60, pinned to the right, 20
        // pixels from the right edge and 30 from the top.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bounds[0], bounds[1]);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, bounds[3], bounds[2], 0);
        mClose.setLayoutParams(lp);
    }

    /** Sizes the dialog's window for the current orientation. */
    public void updateDialogWindowAttributes() {
        if (getWindow() != null) {
            // Uses the same getters as showView, so the window follows CurrentScreenStatus.
            getWindow().setLayout(getDialogWidth(), getDialogHeight());
        }
    }

    @Override
    protected int getDialogWidth() {
        return CurrentScreenStatus == 0 ? dialogLandscapeWidth : dialogPortraitWidth;
    }

    @Override
    protected int getDialogHeight() {
        return CurrentScreenStatus == 0 ? dialogLandscapeHeight : dialogPortraitHeight;
    }
}
