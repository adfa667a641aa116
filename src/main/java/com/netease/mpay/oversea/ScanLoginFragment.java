/*
 * Shows a QR code for logging in from another device and follows its state until the scan
 * completes, fails or expires. createView inflates the layout and bindActions wires the close and
 * more buttons, then loadQrCode fetches a code and starts a polling chain in which each answer
 * starts the next poll. The qrCode field marks the current code: a refresh clears and replaces it,
 * and answers for any older code are dropped. Status 2 hands the answer to handlePollResult, which
 * either logs in or reports an error to the presenter.
 */
package com.netease.mpay.oversea;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.widget.ColorReplacements;
import com.netease.mpay.oversea.widget.NtSdkTagParser;

public class ScanLoginFragment extends BaseFragment {

    private View rootView;

    /**
     * Last known state: codes returned by polling, 4 for a local request failure, and 3 once the
     * user leaves.
     */
    private int loginStatus = 0;
    private QrCodeResult qrCode;
    private CodeLoginTask pollTask;

    private LoginResultHandler.ResultEvent stateAdapter;
    private View qrcodeView;
    private View resultView;

    private void loadQrCode() {
        // Cleared first, so answers still arriving for the previous code fail the identity check
        // in startPolling and are ignored.
        qrCode = null;
        if (null == qrcodeView) {
            qrcodeView = rootView.findViewById(R.id.netease_mpay_oversea__scan_qrcode);
        }
        qrcodeView.setVisibility(View.VISIBLE);
        if (null != resultView)
            resultView.setVisibility(View.INVISIBLE);

        final View mLoadingView = rootView.findViewById(R.id.netease_mpay_oversea__loading);
        final ImageView mQrcodeImageView = rootView.findViewById(R.id.netease_mpay_oversea__qrcode_image);
        bindDescription();

        new QrCodeRequestTask(activity, new RequestCallback() {
            public void onResult(QrCodeResult qrCodeResult) {
                Logger2.log("get image success: imageUrl");

                mLoadingView.setVisibility(View.GONE);
                // A result without a bitmap counts as a failure and shows the status-4 page, whose
                // button retries.
                if (qrCodeResult != null && qrCodeResult.qrBitmap != null) {
                    mQrcodeImageView.setImageBitmap(qrCodeResult.qrBitmap);
                    qrCode = qrCodeResult;
                    startPolling(qrCode);
                    loginStatus = qrCodeResult.status;
                } else {
                    loginStatus = 4;
                    showResult(4);
                }
            }

            @Override
            public void onSuccess(Object obj) {
                QrCodeResult qrCodeResult = (QrCodeResult) obj;
                onResult(qrCodeResult);
            }

            @Override
            public void onError(int i, ErrorInfo errorInfo) {
                showToast(errorInfo.message);
                loginStatus = 4;
                showResult(4);
            }
        }).execute();
    }

    private void goBack() {
        loginStatus = 3;
        // Assumes tab is a PlatformEntry; any other type throws ClassCastException here and in
        // bindActions.
        String page = ((PlatformEntry) tab).getServerUrl();
        // Ends the whole flow with a FlaggedResult when there is no page to return to, dialogs are
        // off, or the page is single_login or loading. Otherwise it closes back to that page, e.g.
        // page "home" with dialogs on calls pageHost.finish("home").
        if (TextUtils.isEmpty(page) || !loginData.dialogEnabled
                || "single_login".equals(page) || "loading".equals(page)) {
            presenter.send(new FlaggedResult());
        } else {
            pageHost.finish(page);
        }
    }

    private void bindActions() {
        View closeBtn = rootView.findViewById(R.id.netease_mpay_oversea__close);
        if (closeBtn != null) {
            closeBtn.setVisibility(SdkContext.getInstance().shouldHideCloseBtn(loginData.webType) ? View.INVISIBLE : View.VISIBLE);
            closeBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
                @Override
                protected void onDebouncedClick(View v) {
                    goBack();
                }
            });
        }

        View moreBtn = rootView.findViewById(R.id.netease_mpay_oversea__more);
        moreBtn.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                presenter.send(new DefaultLoginTask());
            }
        });

        String page = ((PlatformEntry) tab).getServerUrl();
        // && binds before ||: the button hides for any non-empty page other than single_login, or
        // for LOGIN_BIND whatever the page; e.g. an empty page with another web type keeps it
        // shown.
        if (!TextUtils.isEmpty(page) && !"single_login".equals(page) || ActionType.LOGIN_BIND == loginData.webType) {
            moreBtn.setVisibility(View.INVISIBLE);
        }

        loadQrCode();
    }

    private void bindDescription() {
        final TextView mDescription = rootView.findViewById(R.id.netease_mpay_oversea__qrcode_description);
        LoginPageConfig loginConfig = SdkContext.getUserStore().getAccountConfig();
        int boldColor = activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_bold);
        // Wraps the login name in an ntsdk outlink tag; toHexString of an opaque colour keeps the
        // alpha, e.g. 0xFF333333 gives ff333333.
        String name = String.format("<ntsdk href=\"%s\" action=\"outlink\" color=\"%s\">%s</ntsdk>", loginConfig.loginUrl, Integer.toHexString(boldColor), loginConfig.loginName);
        String text = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__scan_login_description, name);
        try {
            NtSdkTagParser.RichTextView richTextView = new NtSdkTagParser.RichTextView(mDescription, new NtSdkTagParser.OnInnerSpanClickListener() {
                @Override
                public void onRealnameClicked() {
                    // ignore
                }

                @Override
                public void onUrsRealnameClicked(String url) {
                    // ignore
                }

                @Override
                public void onFFRulesClicked(String url) {
                    // ignore
                }

                @Override
                public boolean onOutLinkClicked(String href, String action, String title) {
                    // A non-empty href is opened through UiUtils.openUrlExternally and reported as
                    // handled; an empty one returns false.
                    if (!TextUtils.isEmpty(href)) {
                        Logger2.log("open:" + href);
                        UiUtils.openUrlExternally(activity, href);
                        return true;
                    }
                    return false;
                }
            });
            NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(text), ColorReplacements.create(activity), richTextView);
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure in tag parsing or rendering falls back to the plain formatted string
            // with the bare login name and no link.
            mDescription.setText(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__scan_login_description, loginConfig.loginName));
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        rootView = inflater.inflate(R.layout.netease_mpay_oversea__scan_login, container, false);

        stateAdapter = new LoginResultHandler.CancelEvent(ActionType.LOGIN_BIND);

        bindActions();

        return rootView;
    }

    @Override
    public String getTrackName() {
        return null;
    }

    private void showResult(int resultStatus) {
        if (null == resultView) {
            resultView = rootView.findViewById(R.id.netease_mpay_oversea__scan_result);
        }
        // The result and QR panels swap visibility here and the reverse in loadQrCode, so only one
        // is shown at a time.
        resultView.setVisibility(View.VISIBLE);
        if (null != qrcodeView)
            qrcodeView.setVisibility(View.INVISIBLE);

        ImageView logo = rootView.findViewById(R.id.netease_mpay_oversea__result_icon);
        TextView resultText = rootView.findViewById(R.id.netease_mpay_oversea__qrcode_result_text);
        TextView resultDescription = rootView.findViewById(R.id.netease_mpay_oversea__qrcode_result_description);
        // 1：已扫码；3、4：失败；其余：二维码过期
        if (resultStatus == 1) {
            logo.setImageResource(R.drawable.netease_mpay_oversea__login_email_success);
            resultText.setText(R.string.netease_mpay_oversea__scan_code_success);
            resultDescription.setText(R.string.netease_mpay_oversea__scan_login_confirm_description);
        } else if (resultStatus == 3 || resultStatus == 4) {
            logo.setImageResource(R.drawable.netease_mpay_oversea__login_defeat);
            resultText.setText(R.string.netease_mpay_oversea__scan_login_failed);
            resultDescription.setText(R.string.netease_mpay_oversea__scan_login_code_refresh);
        } else {
            logo.setImageResource(R.drawable.netease_mpay_oversea__login_hint);
            resultText.setText(R.string.netease_mpay_oversea__scan_login_code_expired);
            resultDescription.setText(R.string.netease_mpay_oversea__scan_login_code_refresh);
        }

        View loadQrButton = rootView.findViewById(R.id.netease_mpay_oversea__positive_button);
        // Every result state offers the same retry, which requests a brand-new code rather than
        // polling the old one.
        loadQrButton.setOnClickListener(new UiUtils.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                loadQrCode();
            }
        });
    }

    /**
     * Each call runs one CodeLoginTask for the given code. The callback restarts it while the
     * status is 0 or 1, so the chain ends on any other status, on an error, when the activity
     * finishes, or once a newer code replaces qrCode.
     */
    public void startPolling(final QrCodeResult qrCodeResult) {
        RequestCallback requestCallback = new RequestCallback() {
            public void onResult(ResultData resultData) {
                if (null == activity || activity.isFinishing())
                    return;
                // Reference check against the current code: after a refresh, answers for the old
                // code are dropped and its chain stops.
                if (qrCodeResult != qrCode)
                    return;
                loginStatus = resultData.code;
                // Stored on the code object too, so the shared QrCodeResult carries the latest
                // status.
                qrCode.status = resultData.code;
                if (loginStatus == 0) {
                    startPolling(qrCode);
                } else if (loginStatus == 1) {
                    // Status 1 updates the page but keeps polling for the next state.
                    showResult(resultData.code);
                    startPolling(qrCode);
                } else if (resultData.code == 2) {
                    // Status 2 shows no result page here; handlePollResult decides what follows.
                    handlePollResult(resultData);
                } else {
                    showResult(resultData.code);
                }
            }

            @Override
            public void onSuccess(Object obj) {
                ResultData resultData = (ResultData) obj;
                onResult(resultData);
            }

            @Override
            public void onError(int i, ErrorInfo errorInfo) {
                if (qrCodeResult != qrCode)
                    return;
                // A failed poll ends this chain, shows the failure page and leaves the retry to
                // its button.
                showResult(4);
                loginStatus = 4;
            }
        };
        pollTask = new CodeLoginTask(activity, qrCodeResult, requestCallback);
        pollTask.execute();
    }

    private void handlePollResult(ResultData resultData) {
        // Only the message netease_global leads to a login, exchanging resultData.data through
        // JsonRequestTask with a QR_CODE AuthInfo; any other message is sent on as an ErrorEvent.
        if ("netease_global".equals(resultData.message)) {
            LoginPageConfig config = SdkContext.getUserStore().getAccountConfig();
            AuthInfo authInfo = AuthInfo.create(LoginPlatform.QR_CODE, null, null, null, null, config.webTokenPersist, loginData.webType, null);
            new JsonRequestTask(activity, authInfo, resultData.data, new LoginCallback() {
                @Override
                public void onLoginExpired(ErrorInfo errorInfo) {
                    // An expired login is forwarded to the presenter instead of being shown here.
                    presenter.send(ResultAction.fromPayload(errorInfo));
                }

                @Override
                public void onFailure(int code, ErrorInfo errorInfo) {
                    if (null != errorInfo)
                        showToast(errorInfo.message);
                    showResult(4);
                }

                @Override
                public void onSuccess(String loginResult, LoginInfo2 loginInfo2, boolean fromCache) {
                    // On success the presenter receives the LoginInfo2; this fragment shows
                    // nothing more.
                    presenter.send(new LoginResult2(loginInfo2));
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    if (null != errorInfo)
                        showToast(errorInfo.message);
                    showResult(4);
                }
            }).execute();
        } else {
            // loginStatus is always 2 here, since only that status reaches this method.
            ErrorEvent errorEvent = new ErrorEvent(loginStatus, resultData.data);
            presenter.send(errorEvent);
        }
    }
}
