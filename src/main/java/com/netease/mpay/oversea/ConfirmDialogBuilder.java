/*
 * Shows a confirmation dialog whose confirm button works only after the user types the localized
 * confirm label, ignoring case. The back key and the cancel button both reach the caller's cancel
 * listener with BUTTON_NEGATIVE. A typed match followed by a confirm tap reaches the confirm
 * listener with BUTTON_POSITIVE. When an event tag is set, cancel, confirm and input interactions
 * are logged through OverseaTracker. The listeners read the builder's fields when they fire, so
 * events should be set before show.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class ConfirmDialogBuilder {

    /**
     * Gates all logging: while null or empty, no event is logged, whichever event names are set.
     */
    private String eventTag;
    private String confirmEvent;
    private String cancelEvent;
    private String inputEvent;

    /**
     * Chainable setter for the tag and the event names logged on confirm and on cancel.
     */
    public ConfirmDialogBuilder setEvents(final String eventTag,final String confirmEvent,final String cancelEvent) {
        this.eventTag = eventTag;
        this.confirmEvent = confirmEvent;
        this.cancelEvent = cancelEvent;
        return this;
    }

    /**
     * Input logging needs both this event and a non-empty tag, and that check is made when show
     * runs.
     */
    public ConfirmDialogBuilder setInputEvent(String event) {
        this.inputEvent = event;
        return this;
    }

    /**
     * A null or empty message shows nothing. Either listener may be null; logging and dismissal
     * still happen without it.
     */
    public void show(final Activity activity,final String message,
                     final DialogInterface.OnClickListener confirmListener,
                     final DialogInterface.OnClickListener cancelListener) {

        if (TextUtils.isEmpty(message)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        // Back-key cancellation is routed to the cancel listener as a negative click, so callers
        // see one outcome for both ways of cancelling.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }

                if(!TextUtils.isEmpty(eventTag)) {
                    OverseaTracker.getInstance().logClick(activity, eventTag, cancelEvent);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // Only the back key or the buttons close the dialog; touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        // The window is made not focusable around show and is released by clearNotFocusable once
        // layout is done.
        UiUtils.setNotFocusable(dialog.getWindow());

        // 校验页面是否已销毁，页面销毁 show 弹窗会抛出异常
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger2.log(e);
            return;
        }

        // The custom layout replaces the default content only after a successful show.
        View v = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__login_second_confirm_dialog, null, false);
        // The same width goes to the content layout params and to the window layout, so the two
        // stay in step.
        int dialogWidth = activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__login_alert_dialog_width);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (SdkContext.getSettings().isRtl()) {
            UiUtils.setRtlRecursively(v, 4);
        }
        dialog.setContentView(v, layoutParams);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background and shape show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // Clearing both flags lets the input field take focus and bring up the soft keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                UiUtils.enableImmersiveWindow(window);
            }
            UiUtils.clearNotFocusable(window);
        }

        TextView title = v.findViewById(R.id.netease_mpay_oversea__alert_message);
        title.setText(message);

        final TextView confirmButton = (TextView) v.findViewById(R.id.netease_mpay_oversea__positive_button);
        UiUtils.setRippleBackground(confirmButton.getBackground(), confirmButton);
        confirmButton.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure));
        // Starts disabled; the text watcher below enables it only on a matching input.
        confirmButton.setEnabled(false);

        TextView cancelButton = (TextView) v.findViewById(R.id.netease_mpay_oversea__negative_button);
        UiUtils.setRippleBackground(cancelButton.getBackground(), cancelButton);
        cancelButton.setText(PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel));

        final EditText inputField = (EditText) v.findViewById(R.id.netease_mpay_oversea__alert_input);
        inputField.setSingleLine(true);
        inputField.setHint(PluginHelper.getString(activity, R.string.netease_mpay_oversea__alert_hint));
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s != null ? s.toString() : null;
                updateConfirmState(text);
            }

            // The label is fetched on each edit and compared case-insensitively with no trimming.
            // For a label "Confirm", typing "CONFIRM" enables the button, while "Confirm " with a
            // trailing space disables it.
            private void updateConfirmState(String text) {
                boolean match = text != null && text.equalsIgnoreCase(PluginHelper.getString(activity, com.netease.mpay.oversea.R.string.netease_mpay_oversea__confirm_sure));
                confirmButton.setEnabled(match);
            }
        });

        // Focus gain and clicks on the field are both logged with the same input event.
        if(!TextUtils.isEmpty(eventTag) && !TextUtils.isEmpty(inputEvent)) {
            inputField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OverseaTracker.getInstance().logClick(activity, eventTag, inputEvent);
                }
            });

            inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        OverseaTracker.getInstance().logClick(activity, eventTag, inputEvent);
                    }
                }
            });
        }

        // The listener runs first, then logging, then dismiss. dismiss does not fire the
        // OnCancelListener, so the cancel listener is notified once.
        cancelButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }

                if(!TextUtils.isEmpty(eventTag)) {
                    OverseaTracker.getInstance().logClick(activity, eventTag, cancelEvent);
                }

                dialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {

                // Applies the watcher's rule again at click time, so the confirm listener runs
                // only on matching text.
                String inputText = null;
                if (inputField != null) {
                    inputText = inputField.getText().toString();
                }
                if (inputText == null || !inputText.equalsIgnoreCase(
                        PluginHelper.getString(activity, com.netease.mpay.oversea.R.string.netease_mpay_oversea__confirm_sure))) {
                    return;
                }

                if (confirmListener != null) {
                    confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }

                if(!TextUtils.isEmpty(eventTag)) {
                    OverseaTracker.getInstance().logClick(activity, eventTag, confirmEvent);
                }

                dialog.dismiss();
            }
        });
    }

}
