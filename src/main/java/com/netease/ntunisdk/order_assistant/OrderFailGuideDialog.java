/*
 * Builds the dialog from the order-assistant layout, fills in the message and the confirm label,
 * and routes all three buttons through one helper. Listeners may be set after construction because
 * the click lambdas read the fields at click time, not when they are wired up. fromGuideResult
 * takes the text and the button label from a GuideResult.
 */
package com.netease.ntunisdk.order_assistant;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

/**
 * The order-fail guide as a dialog: the guide text with a confirm, a cancel and a close button.
 * A button without a listener dismisses the dialog.
 */
public class OrderFailGuideDialog extends Dialog {

    public interface OnButtonClickListener {
        void onClick(OrderFailGuideDialog dialog);
    }

    private OnButtonClickListener onConfirmClickListener;
    private OnButtonClickListener onCancelClickListener;
    private OnButtonClickListener onCloseClickListener;

    public OrderFailGuideDialog(Context context, String message, String confirmText) {
        super(context);
        // Must come before setContentView, or Android throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_assistant_dialog_layout);
        // Clears the default dialog background so the layout draws its own.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Copywriting writes line breaks as a literal backslash-n, as for the toast.
        TextView content = findViewById(R.id.order_assistant_dialog_content);
        // A null message becomes empty text. A text holding a backslash followed by n between two
        // words shows those words on two lines.
        content.setText(message == null ? "" : message.replace("\\n", "\n"));
        TextView confirm = findViewById(R.id.order_assistant_dialog_btn_confirm);
        // A null confirmText leaves the button with no label.
        confirm.setText(confirmText);

        // Each lambda reads its field when clicked, so a listener set after construction is still
        // used.
        confirm.setOnClickListener(v -> click(onConfirmClickListener));
        findViewById(R.id.order_assistant_dialog_btn_cancel).setOnClickListener(v -> click(onCancelClickListener));
        findViewById(R.id.order_assistant_dialog_btn_close).setOnClickListener(v -> click(onCloseClickListener));
    }

    public static OrderFailGuideDialog fromGuideResult(Context context, GuideResult result) {
        return new OrderFailGuideDialog(context, result.getGuideText(), result.getConfirmText());
    }

    /**
     * With a listener set, the listener decides: the dialog stays open unless the listener calls
     * dismiss itself.
     */
    private void click(OnButtonClickListener listener) {
        if (listener != null) {
            listener.onClick(this);
        } else {
            dismiss();
        }
    }

    public void setOnConfirmClickListener(OnButtonClickListener listener) {
        this.onConfirmClickListener = listener;
    }

    public void setOnCancelClickListener(OnButtonClickListener listener) {
        this.onCancelClickListener = listener;
    }

    public void setOnCloseClickListener(OnButtonClickListener listener) {
        this.onCloseClickListener = listener;
    }
}
