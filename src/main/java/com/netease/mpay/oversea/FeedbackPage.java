/*
 * Runs the feedback page as a LoginHandler on the host activity: onCreate sets the layout and
 * wires the close and send buttons, and both exits, the close button and Back, report onFailure
 * and finish. Sending reads the game id and current login at tap time, submits on a new thread,
 * then returns to the UI thread to report onSuccess and finish, or to show an error dialog and
 * keep the page open.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.netease.mpay.oversea.ui.LoginHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.ConfirmDialog;

/**
 * The feedback page (launch 26, openFeedback): the user's text is sent for the logged-in user with
 * FeedbackLoginTask.submitFeedback; a sent text ends the page with the callback's onSuccess, a refused one shows the
 * message (none for empty content) and keeps the page, closing it is onFailure.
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
                // Read at tap time, so the text goes out for whoever is logged in when it is sent;
                // with no login the uid passed is null.
                final String gameId = SdkContext.getInstance().getGameId();
                final LoginInfo login = new AccountInfoRequest(activity, gameId).getLoginStore().getCurrentLogin();
                // The text is not trimmed, so surrounding whitespace is passed on unchanged.
                final String text = content.getText().toString();
                // submitFeedback sends on the calling thread; it refuses empty content before it sends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final MpayFeedbackResult result = FeedbackLoginTask.submitFeedback(activity, gameId, login != null ? login.uid : null, text);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.isOK()) {
                                    feedbackData.getCallback().onSuccess();
                                    activity.finish();
                                } else {
                                    // Empty content is refused with no message shown; another failure without the server's
                                    // message shows the network error text, as LoginTask3 fills an empty message.
                                    String message = result.getMessage();
                                    if (TextUtils.isEmpty(message) && result.getCode() != MpayFeedbackResult.ERR_INVALID_PARAMS) {
                                        message = PluginHelper.getString(activity, R.string.netease_mpay_oversea__login_fetch_config_network_error);
                                    }
                                    // The dialog gets no callback and the page is not finished, so
                                    // the user can edit the text and send again.
                                    ConfirmDialog.DialogBuilder.create(activity, new ErrorInfo(result.getCode(), message), null).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so Back counts as handled; close has already reported onFailure and
        // finished the activity.
        close();
        return true;
    }

    /**
     * Both exits share this path, so each close reports onFailure exactly once; a successful send
     * finishes without passing through here.
     */
    private void close() {
        feedbackData.getCallback().onFailure();
        activity.finish();
    }
}
