/*
 * Polls a QR code login by sending the code's uuid and last known status, and returns the server's
 * reply as the task result.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class CodeLoginTask extends LoginTask3 {

    private QrCodeResult loginInfo;

    public CodeLoginTask(Activity activity, QrCodeResult qrCodeResult, RequestCallback callback) {
        super(activity, SdkContext.getInstance().getGameId(), "", callback);
        loginInfo = qrCodeResult;
        // The task starts from the constructor, so loginInfo must be assigned before this call for
        // doRequest to read it.
        runInBackground();
    }

    @Override
    protected ResultData doRequest(final RequestContext context) throws ActionException {
        return (ResultData) new RequestExecutor(activity, appId, context)
                .execute(new QrCodeQueryRequest(loginInfo.uuid, loginInfo.status));
    }
}
