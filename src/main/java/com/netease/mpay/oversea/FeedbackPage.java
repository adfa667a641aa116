package com.netease.mpay.oversea;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.netease.mpay.oversea.ui.LoginHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ConfirmDialog;

/**
 * The feedback page (launch 26, openFeedback): the user's text is sent with FeedbackLoginTask; a sent text ends the
 * page with the callback's onSuccess, a refused one shows the message and keeps the page, closing it is onFailure.
 */
public class FeedbackPage extends LoginHandler {
    private final TransmissionData.FeedbackData feedbackData;

    public FeedbackPage(Activity activity, TransmissionData.FeedbackData feedbackData) {
        super(activity);
        this.feedbackData = feedbackData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.setContentView(R.layout.netease_mpay_oversea__feedback);
        final EditText content = activity.findViewById(R.id.netease_mpay_oversea__feedback_content);
        activity.findViewById(R.id.netease_mpay_oversea__title_bar_close).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                close();
            }
        });
        activity.findViewById(R.id.netease_mpay_oversea__positive_button).setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // No role id is kept by the account SDK (the role sync only uploads it).
                new FeedbackLoginTask(activity, SdkContext.getInstance().getGameId(), SdkContext.getInstance().getGameId(), "",
                        content.getText().toString(), new RequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        feedbackData.getCallback().onSuccess();
                        activity.finish();
                    }

                    @Override
                    public void onError(int code, ErrorInfo error) {
                        ConfirmDialog.DialogBuilder.message(activity, error.message).show();
                    }
                }).execute();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        close();
        return true;
    }

    private void close() {
        feedbackData.getCallback().onFailure();
        activity.finish();
    }
}
